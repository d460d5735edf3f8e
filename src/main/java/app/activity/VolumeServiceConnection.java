/*
 * Binds the volume service for AbsVolSettingsHelper and, as soon as the service connects, posts a
 * state read to the helper's poll thread instead of waiting up to two seconds for the next poll.
 */
package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

final class VolumeServiceConnection extends BoundServiceConnection {
	final AbsVolSettingsHelper owner;

	VolumeServiceConnection(AbsVolSettingsHelper nav, Context context) {
		super(context);

		owner = nav;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);

		final AbsVolSettingsHelper owner = this.owner;

		// Read the volume state on the poll thread once connected
		if (owner.workerHandler != null) owner.workerHandler.post(new VolumeStatePoller(this));
	}
}
