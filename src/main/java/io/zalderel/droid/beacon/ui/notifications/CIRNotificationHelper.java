/*
 * Posts the check-in request notification with the given text, creating its channel first. Tapping
 * the body opens HomeActivity. Two action buttons send broadcasts, one to CheckInRequestReceiver
 * to check in and one to AlertRequestReceiver to raise an alert. The notification is posted under
 * a fixed id, so a newer request replaces one still showing.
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
import io.zalderel.droid.beacon.services.AlertRequestReceiver;
import io.zalderel.droid.beacon.services.CheckInRequestReceiver;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

public class CIRNotificationHelper {

    private Context context;

    public CIRNotificationHelper(Context context) {
        this.context = context;
    }

    public void showNotification(String content) {
        // Decoded again on each call for use as the large icon.
        Bitmap icon = BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.ic_launcher);
        String title = context.getString(R.string.map_check_button_text_message);

        // Called before every post. Creating a channel that already exists does not reset its
        // settings, and below Android O the call does nothing.
        ChannelHelper.createNotificationChannel(context, ChannelHelper.Channel.CheckInRequest);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelHelper.Channel.CheckInRequest.id)
                .setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
                .setSmallIcon(R.drawable.ic_app_logo)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
				.setAutoCancel(true)
				.setContentIntent(getIntent());

		// Because the request code is fixed and FLAG_UPDATE_CURRENT is used, later calls reuse one
		// PendingIntent instead of stacking copies. That includes MassNotificationHelper, which
		// builds the same intent with the same code.
		Intent homeIntent = new Intent(context, CheckInRequestReceiver.class);
		homeIntent.setAction(Constants.ACTIONS_CHECK_IN);
		PendingIntent homePendingIntent = PendingIntent.getBroadcast(context, Constants.ACTION_CODE_CHECK_IN, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_action_done, context.getString(R.string.home_check_button_ok), homePendingIntent);

		Intent alertIntent = new Intent(context, AlertRequestReceiver.class);
		alertIntent.setAction(Constants.ACTIONS_ALERT);
		PendingIntent alertPendingIntent = PendingIntent.getBroadcast(context, Constants.ACTION_CODE_ALERT, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_emergency_alert, context.getString(R.string.home_alert_button_ok), alertPendingIntent);

		Notification notification =  builder.build();
		// These flags are applied after build, adding sound and vibration to what the builder
		// produced. On Android O and later, sound and vibration come from the channel instead.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Calling notify again with the same id replaces the shown notification instead of adding
		// another.
		notificationManager.notify(Constants.PUSH_NOTIFICATION_CIR, notification);
	}

	private PendingIntent getIntent() {
		Intent intent = new Intent(context, HomeActivity.class);
		// SINGLE_TOP reuses a HomeActivity already on top instead of stacking another. NEW_TASK
		// lets the activity start from a context that may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 6, this notification's id, keeps it apart from GhostNotificationHelper's
		// intent to the same screen, so FLAG_CANCEL_CURRENT replaces only an earlier request's.
		return PendingIntent.getActivity(context.getApplicationContext(), Constants.PUSH_NOTIFICATION_CIR, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
