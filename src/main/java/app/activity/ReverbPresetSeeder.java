package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The reverb presets a new library starts with: the six standard room presets (OpenSL ES I3DL2 values), each
 * kept as the text form of android.media.audiofx.EnvironmentalReverb.Settings.
 */
final class ReverbPresetSeeder {
	private ReverbPresetSeeder() {}

	private static final String[] NAMES = { "Small Room", "Medium Room", "Large Room", "Medium Hall", "Large Hall", "Plate" };
	// roomLevel, roomHFLevel, decayTime, decayHFRatio, reflectionsLevel, reflectionsDelay, reverbLevel, reverbDelay, diffusion, density
	private static final int[][] VALUES = {
			{ -1000, -600, 1100, 830, -400, 5, 500, 10, 1000, 1000 },
			{ -1000, -600, 1300, 830, -1000, 20, -200, 20, 1000, 1000 },
			{ -1000, -600, 1500, 830, -1600, 5, -1000, 40, 1000, 1000 },
			{ -1000, -600, 1800, 700, -1300, 15, -800, 30, 1000, 1000 },
			{ -1000, -600, 1800, 700, -2000, 30, -1400, 60, 1000, 1000 },
			{ -1000, -200, 1300, 900, 0, 2, 0, 10, 1000, 750 },
	};
	private static final String[] KEYS = {
			"roomLevel", "roomHFLevel", "decayTime", "decayHFRatio", "reflectionsLevel", "reflectionsDelay", "reverbLevel",
			"reverbDelay", "diffusion", "density"
	};

	static void seed(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		for(int i = 0; i < NAMES.length; i++) {
			StringBuilder data = new StringBuilder("EnvironmentalReverb");
			for(int k = 0; k < KEYS.length; k++) {
				data.append(';').append(KEYS[k]).append('=').append(VALUES[i][k]);
			}
			values.put("name", NAMES[i]);
			values.put("_data", data.toString());
			db.insert("reverb_presets", null, values);
		}
	}
}
