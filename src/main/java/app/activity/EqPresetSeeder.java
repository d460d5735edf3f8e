package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanvobex.audioplayer.R;

/**
 * The equalizer presets a new library starts with: flat, bass boost and treble boost on the default bands, each
 * kept as its bands' text (BandAdapter.parseBands).
 */
final class EqPresetSeeder {
	private EqPresetSeeder() {}

	private static final int[] NAMES = { R.string.preset_flat, R.string.preset_bass, R.string.preset_treble };
	private static final String[] DATA = {
			BandAdapter.DEFAULT_BANDS, "60=6;230=4;910=0;3600=0;14000=0", "60=0;230=0;910=0;3600=4;14000=6"
	};

	static void seed(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		for(int i = 0; i < NAMES.length; i++) {
			values.put("name", context.getString(NAMES[i]));
			values.put("_data", DATA[i]);
			db.insert("eq_presets", null, values);
		}
	}
}
