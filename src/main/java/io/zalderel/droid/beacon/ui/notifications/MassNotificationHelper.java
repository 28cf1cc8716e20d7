/*
 * Delivers a mass notification message. In the foreground it broadcasts the message, an optional
 * object id and the check-in flag within the app. In the background it posts a notification whose
 * tap opens HomeActivity on the chats tab, with ReportDetailActivity on top when an object id is
 * present. When cir is set, the notification also carries check-in and alert buttons that send the
 * same broadcasts as the check-in request notification.
 */
package io.zalderel.droid.beacon.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.services.AlertRequestReceiver;
import io.zalderel.droid.beacon.services.CheckInRequestReceiver;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.HomePagerAdapter;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;

public class MassNotificationHelper {

	private Context context;
	private String msg;
	/**
	 * Object id of a report. Null or empty means no detail screen and no id extra.
	 */
	private String oid;
	/**
	 * When true the message also acts as a check-in request. This adds the action buttons, and the
	 * broadcast's MASS_NOTIFICATION_CIR extra carries the value.
	 */
	private boolean cir;

	public MassNotificationHelper(Context context, String msg,
								  boolean cir, String oid) {
		this.context = context;
		this.msg = msg;
		this.oid = oid;
		this.cir = cir;
	}

	public void showMassNotification() {
		if (Utils.isForeground(context)) {
			showAlert();
		} else {
			showNotification();
		}
	}

	private void showNotification() {
		Bitmap icon = BitmapFactory.decodeResource(
				context.getResources(), R.mipmap.ic_launcher);
		String title = context
				.getString(R.string.notifications_list_row_title);

		ChannelHelper.createNotificationChannel(context, ChannelHelper.Channel.MassNotifications);

		// The priority set on this builder applies to devices below Android O. From O on, the
		// MassNotifications channel's high importance applies instead.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelHelper.Channel.MassNotifications.id)
				.setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
				.setSmallIcon(R.drawable.ic_app_logo)
				.setLargeIcon(icon)
				.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(getIntent())
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH);

		if (cir) {
			Intent homeIntent = new Intent(context, CheckInRequestReceiver.class);
			homeIntent.setAction(Constants.ACTIONS_CHECK_IN);
			// Uses the same request code and intent as CIRNotificationHelper, so with
			// FLAG_UPDATE_CURRENT both helpers share one PendingIntent per action.
			PendingIntent homePendingIntent = PendingIntent.getBroadcast(context, Constants.ACTION_CODE_CHECK_IN, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_action_done, context.getString(R.string.home_check_button_ok), homePendingIntent);

			Intent alertIntent = new Intent(context, AlertRequestReceiver.class);
			alertIntent.setAction(Constants.ACTIONS_ALERT);
			PendingIntent alertPendingIntent = PendingIntent.getBroadcast(context, Constants.ACTION_CODE_ALERT, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_action_done, context.getString(R.string.home_alert_button_ok), alertPendingIntent);
		}

		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new mass message replaces any one still showing under this id.
		notificationManager.notify(Constants.PUSH_NOTIFICATION_PACE, notification);
	}

	private void showAlert() {
		Intent intent = new Intent();
		intent.setAction(Constants.ACTIONS_MASS_NOTIFICATION);
		// Kept to this app, so no other installed app receives the message.
		intent.setPackage(context.getPackageName());
		intent.putExtra(Constants.MASS_NOTIFICATION_MESSAGE, msg);
		if (!TextUtils.isEmpty(oid)) {
			intent.putExtra(Constants.MASS_NOTIFICATION_OID, oid);
		}
		// The flag is always sent, even when false, while the object id is added only when it is
		// non-empty.
		intent.putExtra(Constants.MASS_NOTIFICATION_CIR, cir);
		context.sendBroadcast(intent);
	}

	private PendingIntent getIntent() {
		// The back stack is HomeActivity's declared parents, then HomeActivity, then
		// ReportDetailActivity when oid is set. Pressing Back from the report therefore lands on
		// the chats tab.
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context)
				.addParentStack(HomeActivity.class)
				.addNextIntent(getHomeActivityIntent());
		if (!TextUtils.isEmpty(oid)) {
			taskStackBuilder.addNextIntent(ReportDetailActivity.getIntent(context, oid));
		}
		// FLAG_CANCEL_CURRENT cancels the earlier stack PendingIntent under request code 0 and
		// builds a fresh one carrying the current oid.
		return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private Intent getHomeActivityIntent()
	{
		Intent intent = new Intent(context, HomeActivity.class);
		// The tab extra makes HomeActivity open on the chats page.
		intent.putExtra(Constants.HOME_TAB, HomePagerAdapter.TAB_INDEX_CHATS);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
