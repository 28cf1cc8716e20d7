/*
 * Shows or removes one ongoing notification that works as a widget, with buttons to raise an
 * alert, send a check-in broadcast and open settings, and a body tap that opens the home screen at
 * the HomePagerAdapter.TAB_INDEX_MAP tab. syncVisibility is the only public entry. It reads the
 * stored credentials and the widget preference, then either builds and posts the notification or
 * cancels it. Both paths use the same notification id, so repeated calls replace or remove a
 * single notification instead of stacking new ones. The private helpers each build a
 * PendingIntent, which the custom layout's buttons or the notification body launch.
 */
package io.zalderel.droid.beacon.ui.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.services.CheckInRequestReceiver
import io.zalderel.droid.beacon.ui.alert.AlertActivity
import io.zalderel.droid.beacon.ui.home.HomeActivity
import io.zalderel.droid.beacon.ui.home.HomePagerAdapter
import io.zalderel.droid.beacon.ui.settings.SettingsActivity

object NotificationWidgetHelper {

    /**
     * Checks current app state (user is logged in) and user preferences (widget has been enabled) to make sure that
     * widget state reported is correct.
     */
    @JvmStatic
    fun syncVisibility(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both conditions must hold, so a logged-out user never sees the widget even with the
        // preference on. The result reflects only the state at the time of this call.
        if (isLoggedIn(context) && SharedPreferenceUtils.isNotificationWidgetEnabled(context)) {
            show(context, notificationManager)
        } else {
            hide(notificationManager)
        }
    }

    /**
     * Checks if user has authenticated
     */
    private fun isLoggedIn(context: Context): Boolean =
        SharedPreferenceUtils.getUserCredentials(context) != null

    /**
     * Render the widget
     */
    private fun show(context: Context, notificationManager: NotificationManager) {
        // The Widget channel is created before the builder refers to its id, because on Android 8
        // and later a notification posted to a channel that does not exist is not shown.
        val channel = ChannelHelper.Channel.Widget
        ChannelHelper.createNotificationChannel(context, channel)
        // An ongoing notification cannot be swiped away by the user, so only hide removes it.
        // setShowWhen(false) leaves out the timestamp.
        val notification = NotificationCompat.Builder(context, channel.id)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setCustomContentView(getContentView(context))
            .setShowWhen(false)
            .setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(getContentIntent(context))
            .build()
        // Posting under a fixed id replaces any widget already showing, so repeated syncs update
        // it in place.
        notificationManager.notify(Constants.PUSH_NOTIFICATION_WIDGET, notification)
    }

    /**
     * Installs component actions
     */
    private fun getContentView(context: Context): RemoteViews =
        RemoteViews(context.packageName, R.layout.notification_widget).apply {
            // Each button gets a PendingIntent with its own request code. FLAG_UPDATE_CURRENT
            // makes a rebuilt intent overwrite the extras of an existing matching one rather than
            // keep stale extras.
            setOnClickPendingIntent(R.id.alertButton, getPanicIntent(context))
            setOnClickPendingIntent(R.id.checkInButton, getCheckInIntent(context))
            setOnClickPendingIntent(R.id.settingsButton, getSettingsIntent(context))
            // setInt calls setColorFilter(int) by name on the remote view, so the settingsButton
            // view must have that method. It is tinted with the theme's colorPrimary, the same
            // colour as the notification accent.
            setInt(R.id.settingsButton, "setColorFilter",
                    Utils.getAttrColor(context, R.attr.colorPrimary))
        }

    /**
     * Open application
     */
    private fun getContentIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        Constants.REQUEST_HOME_SCREEN,
        HomeActivity.getIntent(context, HomePagerAdapter.TAB_INDEX_MAP),
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Open settings
     */
    private fun getSettingsIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        Constants.REQUEST_SETTINGS_SCREEN,
        SettingsActivity.getIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Open panic activity
     */
    private fun getPanicIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        Constants.REQUEST_ALERT,
        AlertActivity.getIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Send a check-in broadcast
     */
    private fun getCheckInIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        Constants.ACTION_CODE_CHECK_IN,
        CheckInRequestReceiver.getCheckInIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Remove the widget
     */
    private fun hide(notificationManager: NotificationManager) {
        // This uses the same id that show passes to notify, so only the widget notification is
        // removed. Cancelling when nothing is showing has no effect.
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_WIDGET)
    }

}
