package app.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.lanvobex.widget.StateBus;

/** Volume keys change the music volume, with the system's volume panel; both the press and the release are taken */
public final class VolumeKeys {
	private VolumeKeys() {}

	public static boolean handleKey(Activity act, int keyCode, KeyEvent event, StateBus stateBus) {
		if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			final AudioManager am = (AudioManager)act.getSystemService(Context.AUDIO_SERVICE);
			if(am == null) return false;
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}
}
