/*
 * Handles a broadcast that raises an emergency alert. onReceive queues a location upload, starts
 * the alert and contact-notification requests on the io scheduler, and cancels the pending prompt
 * and result notifications. When the alert result arrives on the main thread, a success cancels
 * the parent notification, a result notification is posted unless the intent asked to hide it, and
 * a success or failure action is broadcast. A failed result's notification carries a retry action
 * that sends ACTIONS_ALERT back to this receiver.
 */
package io.zalderel.droid.beacon.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.domain.emergency.NotifyContactsUseCase;
import io.zalderel.droid.beacon.domain.emergency.PutAlertUseCase;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.notifications.ChannelHelper;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlertRequestReceiver extends BroadcastReceiver {

    private static final String TAG = "CheckInRequestReceiver";

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Defaults to true, so a broadcast without HIDE_RESULT, such as the retry action, shows the
     * result notification.
     */
    private boolean showResult = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Same call as in CheckInRequestReceiver except for the last argument, which is true here.
        WorkScheduler.enqueueSendLocationWorker(false, null, true);
        alert();
        notifyEmergencyContacts();
        // Runs synchronously before either request completes, so any older result notification is
        // removed before the new one is posted under the same ID.
        hideNotification();

        // Set after the requests start. The result callback is delivered through the main thread,
        // where onReceive runs, so it reads this value only after onReceive has returned.
        if (intent.hasExtra(Constants.HIDE_RESULT))
            showResult = !intent.getBooleanExtra(Constants.HIDE_RESULT, false);
    }

    private void hideNotification(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_CIR);
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_PACE);
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_RESULT);
    }

    private void alert() {
        // Errors become false, so a failed request still reaches the subscriber and produces the
        // failure notification and broadcast.
        new PutAlertUseCase().execute().subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    if (success) {
                        hideParentNotification();
                    }
                    if (showResult) {
                        showNotification(success);
                    }
                    sendBroadcast(success);
                });
    }

    private void notifyEmergencyContacts() {
        // The outcome is ignored: errors are swallowed and the result affects nothing else here.
        new NotifyContactsUseCase().execute().subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .subscribe();
    }

    private void sendBroadcast(boolean success) {
        Intent intent = new Intent();
        intent.setAction(success ? Constants.ACTIONS_ALERT_SUCCESS
                : Constants.ACTIONS_ALERT_FAIL);
        context.sendBroadcast(intent);
    }

    private void showNotification(boolean isSuccess) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        int titleResId = isSuccess
                ? R.string.alert_success_title : R.string.alert_fail_title;
        int messageResId = isSuccess
                ? R.string.alert_success_message : R.string.alert_fail_message;

        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
        // before this one is created.
        PendingIntent openActivityIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 0, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The channel is created before the builder refers to its id.
        ChannelHelper.createNotificationChannel(context, ChannelHelper.Channel.EmergencyRequestStatus);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, ChannelHelper.Channel.EmergencyRequestStatus.id)
                        .setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
                        .setSmallIcon(R.drawable.ic_app_logo)
                        .setLargeIcon(bm)
                        .setContentTitle(context.getString(titleResId))
                        .setContentText(context.getString(messageResId))
                        .setContentIntent(openActivityIntent);

        if (!isSuccess) {
            Intent retryIntent = new Intent(context, AlertRequestReceiver.class);
            retryIntent.setAction(Constants.ACTIONS_ALERT);
            // A fixed request code with FLAG_UPDATE_CURRENT means repeated failures reuse one
            // retry PendingIntent.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context,
                    Constants.ACTION_CODE_ALERT, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_emergency_alert, context.getString(R.string.home_retry_button_ok), retryPendingIntent);
        }
        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification when it is tapped; insistent repeats its sound
        // until the notification is cancelled or the shade is opened.
        notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT);
        notificationManager.notify(Constants.PUSH_NOTIFICATION_RESULT, notification);
    }

    private void hideParentNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(Constants.PUSH_NOTIFICATION_PACE);
        }
    }
}
