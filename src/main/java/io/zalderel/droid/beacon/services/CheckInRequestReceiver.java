/*
 * Handles a check-in broadcast. onReceive queues a location upload, starts the check-in request on
 * the io scheduler, and cancels the prompt and result notifications. When the result arrives on
 * the main thread, a success resets the saved check-in request to 0, a result notification is
 * posted unless the intent asked to hide it, and a success or failure action is broadcast. A
 * failed result offers a retry action built by getCheckInIntent, which routes the broadcast back
 * here.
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
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.domain.user.CheckInUseCase;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.notifications.ChannelHelper;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckInRequestReceiver extends BroadcastReceiver {

    private static final String TAG = "CheckInRequestReceiver";

    private Context context;
    /**
     * Stays true unless the incoming intent carries HIDE_RESULT set to true. The retry intent has
     * no such extra, so retries show their result.
     */
    private boolean showResult =  true;
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Last argument false here; AlertRequestReceiver passes true.
        WorkScheduler.enqueueSendLocationWorker(false, null, false);

        checkIn();
        // Runs before the request completes, so any older result notification is gone before the
        // new one is posted under the same ID.
        hideNotification();

        // Read by the result callback, which is delivered through the main thread after onReceive
        // returns, so setting it after checkIn() still takes effect.
        if (intent.hasExtra(Constants.HIDE_RESULT))
            showResult = !intent.getBooleanExtra(Constants.HIDE_RESULT, false);

    }

    private void hideNotification(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_CIR);
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_PACE);
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_RESULT);
    }

    private void checkIn() {
        // Errors are mapped to false so that the subscriber also handles failures.
        new CheckInUseCase().execute().subscribeOn(Schedulers.io())
                .onErrorReturn(e -> false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {

                    // Only a success clears the saved request; on failure it is left as it was.
                    if (success)
                        SharedPreferenceUtils.saveCheckInRequested(0, context);

                    if (showResult) {
                        showNotification(success);
                    }
                    sendBroadcast(success);
                });
    }

    private void sendBroadcast(boolean success) {
        Intent intent = new Intent();
        intent.setAction(success ? Constants.ACTIONS_CI_SUCCESS
                : Constants.ACTIONS_CI_FAIL);
        context.sendBroadcast(intent);

    }

    private void showNotification(boolean isSuccess) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        int titleResId = isSuccess ? R.string.check_in_success_title : R.string.check_in_fail_title;
        int messageResId;


        messageResId = isSuccess ? R.string.check_in_success_message : R.string.check_in_fail_message;


        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openActivityIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        ChannelHelper.createNotificationChannel(context, ChannelHelper.Channel.CheckInRequest);

        // BigTextStyle shows the full message when the notification is expanded, while
        // setContentText supplies the collapsed line.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, ChannelHelper.Channel.CheckInRequest.id)
                        .setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
                        .setSmallIcon(R.drawable.ic_app_logo)
                        .setLargeIcon(bm)
                        .setContentTitle(context.getString(titleResId))
                        .setContentText(context.getString(messageResId))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(context.getString(messageResId)))
                        .setContentIntent(openActivityIntent);
        if (!isSuccess) {
            Intent intent = getCheckInIntent(context);
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one retry PendingIntent across
            // failures.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context,
                    Constants.ACTION_CODE_CHECK_IN, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_action_done, context.getString(R.string.home_retry_button_ok), retryPendingIntent);
        }

        Notification notification = notificationBuilder.build();
        // Auto-cancel dismisses the notification on tap; insistent repeats the sound until the
        // notification is cancelled or the shade is opened.
        notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT);
        notificationManager.notify(Constants.PUSH_NOTIFICATION_RESULT, notification);
    }

    /**
     * Builds the explicit broadcast to this receiver that triggers a check-in; the failure
     * notification's retry action uses it.
     */
    public static Intent getCheckInIntent(Context context) {
        Intent intent = new Intent(context, CheckInRequestReceiver.class);
        intent.setAction(Constants.ACTIONS_CHECK_IN);
        return intent;
    }

}
