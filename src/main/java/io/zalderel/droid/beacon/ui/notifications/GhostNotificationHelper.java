/*
 * Tells the user that ghosting was turned off. When the app is in the foreground it sends an
 * ACTIONS_DISABLE_GHOST broadcast for the open screens to handle. Otherwise it posts a
 * notification on the GhostDisabled channel that opens HomeActivity. Each new notification
 * replaces the previous one, since the same id is used.
 */
package io.zalderel.droid.beacon.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

public class GhostNotificationHelper {

	private Context context;

	public GhostNotificationHelper(Context context) {
		this.context = context;
	}

	public void alertGhostDisable() {
		// Utils.isForeground picks the path, so each call produces either the broadcast or the
		// notification, never both.
		if (Utils.isForeground(context)) {
			showAlert();
		} else {
			showNotification();
		}
	}

	private void showNotification() {
		Bitmap icon = BitmapFactory.decodeResource(
				context.getResources(), R.mipmap.ic_launcher);
		String title = context.getString(R.string.home_disable_ghost_title);
		String content = context.getString(R.string.home_disable_ghost_content);

		ChannelHelper.createNotificationChannel(context, ChannelHelper.Channel.GhostDisabled);

		Notification notification = new NotificationCompat.Builder(context, ChannelHelper.Channel.GhostDisabled.id)
				.setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
				.setSmallIcon(R.drawable.ic_app_logo)
				.setLargeIcon(icon)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setContentIntent(getIntent())
				.build();

		// Only the default sound is added here, not vibration.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(Constants.PUSH_NOTIFICATION_GHOST, notification);
	}

	private void showAlert() {
		Intent intent = new Intent();
		// The intent names only an action, so delivery depends on whichever receivers are
		// registered for it.
		intent.setAction(Constants.ACTIONS_DISABLE_GHOST);
		context.sendBroadcast(intent);
	}

	private PendingIntent getIntent() {
		Intent intent = new Intent(context, HomeActivity.class);
		// SINGLE_TOP avoids a second HomeActivity when one is already on top. NEW_TASK allows the
		// start from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces the PendingIntent behind an earlier ghosting notification.
		return PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
