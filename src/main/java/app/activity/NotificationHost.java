package app.activity;

import android.app.Notification;

/**
 * What a NotificationHelper shows its notification through and takes the art from: the player service.
 */
public interface NotificationHost {
	/** The current track's art, an empty wrapper when it has none */
	ArtWrapper getArtWrapper();

	/** Shows the built notification, as the foreground one while foreground is set */
	void onNotificationUpdated(Notification notification, boolean foreground);
}
