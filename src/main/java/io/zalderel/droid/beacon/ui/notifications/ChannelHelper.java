/*
 * Declares the app's notification channels and registers one on demand. Each Channel constant
 * holds the system channel id, a label resource and an optional description resource. The
 * notification helpers call createNotificationChannel before posting and pass the same id to their
 * builder.
 */
package io.zalderel.droid.beacon.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import io.zalderel.droid.beacon.R;

public class ChannelHelper {

	/**
	 * Changing a constant's id string registers a new channel on devices that already have the old
	 * one. The old channel stays in the system settings.
	 */
	public enum Channel {
		CheckInRequest("check_in_request", R.string.notification_channel_check_in_request_label, 0),
		Messages("messaging_notifications", R.string.notification_channel_messages_label, 0),
		MassNotifications("mass_notifications", R.string.notification_channel_mass_label, 0),
		GhostDisabled("ghosting", R.string.notification_channel_ghosting_label, R.string.notification_channel_ghosting_description),
		Geofence("geofence", R.string.notification_channel_geofence_label, 0),
		EmergencyRequestStatus("emergency_request_status", R.string.notification_channel_emergency_label, R.string.notification_channel_emergency_description),
		Widget("widget", R.string.notification_channel_widget_label, R.string.notification_channel_widget_description),
		ForegroundLocationUpdates("foreground_location_updates", R.string.notification_channel_foreground_location_updates_label, R.string.notification_channel_foreground_location_updates_description);

		public String id;
		public int label;
		/**
		 * Zero means the channel has no description, and createNotificationChannel then leaves it
		 * unset.
		 */
		public int description;

		Channel(String id, int label, int description) {
			this.id = id;
			this.label = label;
			this.description = description;
		}
	}

	public static void createNotificationChannel(Context context, Channel channel) {
		// Channels exist from Android O (API 26) on. On older versions this method does nothing,
		// and NotificationCompat ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Alerts and messages get high importance, so they sound and pop up; the widget and the
			// tracking notification stay low. Creating an existing id again leaves the importance
			// the system already stored.
			int importance = channel == Channel.Widget || channel == Channel.ForegroundLocationUpdates ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
			// The label is resolved in the current locale on each call, so a later call can update
			// the visible channel name.
			NotificationChannel notificationChannel = new NotificationChannel(channel.id, context.getString(channel.label), importance);
			if (channel.description != 0) {
				notificationChannel.setDescription(context.getString(channel.description));
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

}
