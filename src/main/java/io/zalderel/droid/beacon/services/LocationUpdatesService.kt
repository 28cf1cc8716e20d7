/*
 * Runs a foreground service that subscribes to location updates and uploads each location while a
 * preference allows it. Both onCreate and onStartCommand post the foreground notification. It
 * opens the home map tab when tapped and has a stop action that broadcasts to
 * StopHighPrecisionLocationUpdatesReceiver. At most one subscription is held; onDestroy cancels it
 * and removes the notification. The companion starts the service and records the launch time, so
 * stop can hold the stop back until five seconds after launch.
 */
package io.zalderel.droid.beacon.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase
import io.zalderel.droid.beacon.helpers.location.LocationHelper
import io.zalderel.droid.beacon.helpers.location.toUserLocation
import io.zalderel.droid.beacon.ui.home.HomeActivity
import io.zalderel.droid.beacon.ui.home.HomePagerAdapter
import io.zalderel.droid.beacon.ui.notifications.ChannelHelper

import rx.Observable
import rx.Subscription

import timber.log.Timber

class LocationUpdatesService : Service() {

    /**
     * Lazy, so the helper is built on first use in onStartCommand, once the service context is
     * ready.
     */
    private val locationHelper: LocationHelper by lazy {
        LocationHelper.Factory.create(
            this,
            LocationHelper.Settings.ACTIVE_BACKGROUND
        )
    }

    /**
     * Null means not subscribed, and onStartCommand checks it so repeated start commands do not
     * stack subscriptions.
     */
    private var locationSubscription: Subscription? = null

    override fun onCreate() {
        super.onCreate()
        Timber.i("LocationUpdatesService created")
        // A service started through startForegroundService must call startForeground promptly, so
        // it happens as soon as the service is created.
        goForeground()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not supported.
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, reposting the same notification.
        goForeground()
        if (locationSubscription == null) {
            Timber.i("Subscribe to location updates")
            locationSubscription = locationHelper.getLocationUpdates(this)
                .filter {
                    // Checked for each location, so a change to the preference applies without
                    // resubscribing. When it is false, locations are dropped but updates keep
                    // arriving.
                    SharedPreferenceUtils.sendLocationUpdatesAsFrequentAsPossible(this)
                }
                .flatMap { location ->
                    sendLocation(location)
                }
                .subscribe({ result ->
                    Timber.i("Location send result: ${if (result) "success" else "failure"}")
                }, { throwable ->
                    Timber.e(throwable, "Location update error ")
                })
        }
        // After being killed, the system does not recreate the service; it runs again only when
        // launched.
        return Service.START_NOT_STICKY
    }

    private fun sendLocation(location: Location): Observable<Boolean> {
        // Credentials are read for each location, so changes apply to the next upload.
        val userCredentials = SharedPreferenceUtils.getUserCredentials(applicationContext)
        return SendLocationUseCase(
            userCredentials.ID,
            userCredentials.contentKey,
            location.toUserLocation(this, "timer", true, false, null)
        ).execute()
    }

    override fun onDestroy() {
        // Clearing the field lets a later start subscribe again.
        locationSubscription?.unsubscribe()
        locationSubscription = null

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id as startForeground uses, so this removes the foreground notification.
        notificationManager.cancel(Constants.PUSH_NOTIFICATION_FOREGROUND_LOCATION_UPDATES)

        super.onDestroy()
        Timber.i("LocationUpdatesService destroyed")

    }

    private fun goForeground() {
        ChannelHelper.createNotificationChannel(this, ChannelHelper.Channel.ForegroundLocationUpdates)
        startForeground(Constants.PUSH_NOTIFICATION_FOREGROUND_LOCATION_UPDATES, getNotification())
    }

    private fun getNotification(): Notification {
        // Request code 2 keeps this PendingIntent apart from the stop action's code 1.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        val pendingIntent = PendingIntent.getActivity(
            this,
            2,
            HomeActivity.getIntent(this, HomePagerAdapter.TAB_INDEX_MAP),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, ChannelHelper.Channel.ForegroundLocationUpdates.id).apply {
            setSmallIcon(R.drawable.ic_app_logo)
            setColor(Utils.getAttrColor(this@LocationUpdatesService, R.attr.colorPrimary))
            setContentText(getString(R.string.notification_foreground_location_updates_text))
            setStyle(NotificationCompat.BigTextStyle())
            setContentIntent(pendingIntent)
            addAction(getStopAction())
        }.build()
    }

    private fun getStopAction(): NotificationCompat.Action {
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            1,
            StopHighPrecisionLocationUpdatesReceiver.getIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action(
            R.drawable.ic_close,
            getString(R.string.action_disable),
            pendingIntent
        )
    }


    /**
     * launchTime is shared across the process and stays 0 until launch runs, in which case stop
     * waits no time.
     */
    companion object {

        /**
         * Epoch timestamp in ms
         */
        private var launchTime: Long = 0

        @JvmStatic
        fun getIntent(context: Context): Intent = Intent(context, LocationUpdatesService::class.java)

        @JvmStatic
        fun launch(context: Context) {
            ContextCompat.startForegroundService(context, getIntent(context))
            launchTime = System.currentTimeMillis()
        }

        @JvmStatic
        fun stop(context: Context) {
            val msSinceStart = System.currentTimeMillis() - launchTime
            // For example, a stop 1200 ms after launch waits 3800 ms, and a stop 7000 ms after
            // launch waits 0.
            val msRemainingUntilFiveSeconds = Math.max(0L, 5000 - msSinceStart)
            Timber.i("Stop LocationUpdatesService in ${msRemainingUntilFiveSeconds / Constants.MILLIS_IN_SECONDS}s")

            // stop only once at least five seconds have passed since launch
            Handler().postDelayed({
                // Handler() binds to the calling thread's looper, so stop must be called on a
                // looper thread such as the main thread.
                context.stopService(getIntent(context))
            }, msRemainingUntilFiveSeconds)
        }
    }
}
