/*
 * Tracks one binding to the player service with two volatile flags, so they can be read from any
 * thread. bound comes from bindService's result and connected from the connection callbacks.
 * bind() asks only while unbound, and unbind() clears both flags.
 */
package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * A binding to the player service, with its state: not bound, binding (bind asked, no answer yet) or connected.
 */
class BoundServiceConnection implements ServiceConnection {
	static final String PLAYER_SERVICE = "com.lanvobex.audioplayer.player.PlayerService";

	private final Context context;
	private volatile boolean bound;
	private volatile boolean connected;

	BoundServiceConnection(Context context) {
		this.context = context.getApplicationContext();
	}

	boolean isConnected() {
		return connected;
	}

	boolean isConnecting() {
		return bound && !connected;
	}

	void bind() {
		if(!bound) {
			try {
				// A refused bind returns false and leaves bound false, so a later bind() asks
				// again.
				bound = context.bindService(new Intent().setClassName(context, PLAYER_SERVICE), this, Context.BIND_AUTO_CREATE);
			} catch(SecurityException e) {
				Log.e("BoundServiceConnection", "", e);
			}
		}
	}

	void unbind() {
		if(bound) {
			bound = false;
			// Cleared here because unbindService brings no onServiceDisconnected call.
			connected = false;
			context.unbindService(this);
		}
	}

	@Override public void onServiceConnected(ComponentName name, IBinder service) {
		connected = true;
	}

	/**
	 * A service whose binder is null has still been reached, so it counts as connected.
	 */
	@Override public void onNullBinding(ComponentName name) {
		connected = true;
	}

	@Override public void onServiceDisconnected(ComponentName name) {
		connected = false;
	}
}
