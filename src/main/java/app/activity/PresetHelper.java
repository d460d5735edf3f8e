package app.activity;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Visualizer preset rows (milk_presets): preset uris, and the play order of the advanced mode, where a played
 * preset moves behind all others.
 */
public final class PresetHelper {
	/** Moves the preset behind all others in shuffle_order, the order of the advanced mode. */
	public static void markPlayed(SQLiteDatabase db, long presetId) {
		db.execSQL("UPDATE milk_presets SET shuffle_order=(SELECT IFNULL(MAX(shuffle_order), 0) + 1 FROM milk_presets) WHERE _id=?",
				new Object[] { presetId });
	}

	/** base/presetId, keeping the filter flt when there is one. */
	public static Uri buildPresetUri(Uri base, long presetId, String flt) {
		Uri.Builder b = base.buildUpon().clearQuery().appendEncodedPath(Long.toString(presetId));
		if(!TextUtils.isEmpty(flt)) {
			b.appendQueryParameter("flt", flt);
		}
		return b.build();
	}
}
