/*
 * Turns a geofence transition, handed over as WorkManager input, into a chain of Rx steps.
 * makeInputData packs the triggering geofence ids and the transition code into Data, and
 * createWork reads them back and maps the code to an EventType. It first reports one location fix
 * when reporting is enabled. Then, for each id in turn, it loads the stored geofence, tells the
 * server, flips the geofence's tripped flag in the local database and alerts the user. The tripped
 * flag is read by findGeofence and written by updateState, so a second transition in the same
 * direction is dropped. Failures in most steps are logged and swallowed so that the chain still
 * finishes.
 */
package io.zalderel.droid.beacon.workers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.WorkerParameters
import com.google.android.gms.location.GeofencingEvent
import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.data.db.GeofenceDBManager
import io.zalderel.droid.beacon.domain.location.NotifyTripGeofenceUseCase
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase
import io.zalderel.droid.beacon.entities.Geofence
import io.zalderel.droid.beacon.helpers.extensions.isForeground
import io.zalderel.droid.beacon.helpers.location.LocationHelper
import io.zalderel.droid.beacon.helpers.location.isNullIsland
import io.zalderel.droid.beacon.helpers.location.toUserLocation
import io.zalderel.droid.beacon.ui.home.HomeActivity
import io.zalderel.droid.beacon.ui.notifications.ChannelHelper
import rx.Completable
import rx.Observable
import rx.Single
import timber.log.Timber

/**
 * Processes geofencing events.
 *
 * The steps executed by this worker are:
 *
 * 1. Report the current location when location reporting is enabled
 * 2. Notify the server of the geofence enter/exit transition
 * 3. Update local device status regarding the geofence enter/exit transition
 * 4. Alert the user via an in-app broadcast or a notification
 */
class ProcessGeofencingEventWorker(
        appContext: Context,
        params: WorkerParameters
) : BaseRxWorker(appContext, params) {

    companion object {

        private const val GOOGLE_EVENT_TYPE_KEY = "google_event_type"
        private const val GEOFENCE_IDS_KEY = "geofence_ids"

        /**
         * Stores the request id of every triggering geofence plus the raw transition code, under
         * the keys that createWork reads back.
         */
        fun makeInputData(event: GeofencingEvent) =
                Data.Builder().putStringArray(
                                GEOFENCE_IDS_KEY,
                                event.triggeringGeofences.map { it.requestId }.toTypedArray()
                        )
                        .putInt(GOOGLE_EVENT_TYPE_KEY, event.geofenceTransition)
                        .build()
    }

    private val dbManager by lazy { GeofenceDBManager() }

    /**
     * A missing or unmapped transition code (the -1 default, or any code other than enter or exit)
     * ends with success and does nothing. A missing id array ends with failure. An error that
     * escapes the per-geofence chain ends with failure. toList waits until every id has passed
     * through, so geofences that were filtered out still count as success.
     */
    override fun createWork(): Single<Result> =
            inputData.getInt(GOOGLE_EVENT_TYPE_KEY, -1).run {
                EventType.fromGoogleConst(this)
            }?.run {
                inputData.getStringArray(GEOFENCE_IDS_KEY)?.let { idArray ->
                    pingLocation().andThen(
                            Observable.from(idArray).flatMap { findGeofence(it, this) }.flatMap {
                                notifyTrip(it, this)
                            }.flatMap { updateState(it, this) }.flatMap { alertUser(it, this) }
                                    .toList().toSingle().map { Result.success() }
                                    .onErrorReturn { Result.failure() }
                    )
                } ?: Single.just(Result.failure())
            } ?: Single.just(Result.success())

    /**
     * Runs only when reporting is enabled and otherwise completes at once. Its errors are logged
     * and turned into completion, so the geofence steps after andThen run even when the location
     * report fails.
     */
    private fun pingLocation(): Completable =
            SharedPreferenceUtils.getEnableReporting(applicationContext).takeIf { it }?.let {
                val userId = SharedPreferenceUtils.getUserCredentials(applicationContext).ID
                val contentKey =
                        SharedPreferenceUtils.getUserCredentials(applicationContext).contentKey

                // Report a single location fix to the server
                val locationHelper = LocationHelper.Factory.create(
                        applicationContext, LocationHelper.Settings.PERIODIC_BACKGROUND)

                // Drops null fixes and fixes at the zero coordinate. When nothing passes this
                // filter, no location is sent.
                locationHelper.getSingleLocation(applicationContext).filter {
                    it != null && !it.isNullIsland()
                }.flatMap {
                    it.toUserLocation(
                            applicationContext, "timer", true, false, null
                    )
                            .let { userLocation ->
                                SendLocationUseCase(userId, contentKey, userLocation).execute()
                            }
                }.toCompletable().doOnError {
                    Timber.e(it, "Error pinging location from geofence events processing")
                }.onErrorComplete()
            } ?: Completable.complete()

    /**
     * An id with no stored geofence is dropped. ENTER passes only when tripped is not 1, and EXIT
     * passes only when tripped is 1. For example, two ENTER events for the same geofence process
     * it once, because updateState sets tripped to 1 after the first.
     */
    private fun findGeofence(
            geofenceId: String, eventType: EventType
    ): Observable<Geofence> = dbManager.findGeofence(geofenceId)
            .filter { it != null }.filter {
                eventType == EventType.ENTER && it.tripped != 1
                        || eventType == EventType.EXIT && it.tripped == 1
            }

    /**
     * The server is told the geofence's report id and true for enter. A failed call is logged and
     * mapped to false, and the geofence is still passed on, so the local state is updated even
     * when the server was not reached.
     */
    private fun notifyTrip(geofence: Geofence, eventType: EventType): Observable<Geofence> =
            NotifyTripGeofenceUseCase(geofence.report.id, eventType == EventType.ENTER).execute()
                    .onErrorReturn {
                        Timber.e(it, "Error notifying of Geofence trip: " + geofence.toJson())
                        false
                    }.map { geofence } // Return geofence object

    private fun updateState(
            geofence: Geofence, eventType: EventType
    ): Observable<Geofence> {
        // This pairs with the filter in findGeofence: ENTER marks the geofence as tripped (1), and
        // EXIT clears it (0).
        geofence.tripped = when (eventType == EventType.ENTER) {
            true -> 1
            false -> 0
        }
        // If the save fails, the in-memory geofence, already carrying the new tripped value, is
        // passed on. The user is still alerted, although the database keeps the old value.
        return dbManager.save(geofence).onErrorReturn {
            Timber.e(it, "Error saving geofence: " + geofence.toJson())
            geofence
        }
    }

    /**
     * The foreground check runs separately for each geofence when the Completable executes. The
     * geofence is emitted only after the alert action finishes without throwing.
     */
    private fun alertUser(
            geofence: Geofence, eventType: EventType
    ): Observable<Geofence> = Completable.fromAction {
        when (applicationContext.isForeground()) {
            true -> showAlert(geofence, eventType) // In-app broadcast
            else -> showNotification(geofence, eventType) // Push notification
        }
    }.toSingleDefault(geofence).toObservable()

    /**
     * Both directions use the same broadcast action, and the receiver tells enter from exit by the
     * direction extra, which is 1 or 2 from beaconConst.
     */
    private fun showAlert(geofence: Geofence, eventType: EventType) {
        Intent(Constants.ACTIONS_ENTER_GEOFENCE).apply {
            putExtra(Constants.GEOFENCE_TYPE, geofence.type)
            putExtra(Constants.GEOFENCE_TITLE, geofence.title)
            putExtra(Constants.GEOFENCE_NOTES, geofence.notes)
            putExtra(Constants.GEOFENCE_DIRECTION, eventType.beaconConst)
        }.run { applicationContext.sendBroadcast(this) }
    }

    private fun showNotification(
            geofence: Geofence,
            eventType: EventType
    ) = applicationContext.resources.run {
        val largeIcon = BitmapFactory.decodeResource(this, R.mipmap.ic_launcher)

        // The title format gets the localized direction word and the localized label for the
        // geofence type.
        val notificationTitle = getString(
                R.string.notification_geofence,
                getString(eventType.stringRes),
                getString(Geofence.getResourceFromType(geofence.type))
        )

        // The notes are stored as HTML and are rendered to plain text and trimmed before they go
        // into the body.
        val notificationText = getString(
                R.string.home_geofence_content,
                geofence.title,
                Utils.fromHtml(geofence.notes).toString().trim()
        )

        // These flags bring an existing HomeActivity to the top instead of stacking a new one on
        // tap.
        val pendingApp = Intent(applicationContext, HomeActivity::class.java).let {
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            PendingIntent.getActivity(applicationContext, 0, it, 0)
        }

        // The channel is created before the builder uses its id, because on Android 8 and later a
        // notification posted to a channel that does not exist is not shown.
        ChannelHelper.createNotificationChannel(
                applicationContext,
                ChannelHelper.Channel.Geofence
        )

        val notificationBuilder = NotificationCompat.Builder(
                applicationContext, ChannelHelper.Channel.Geofence.id
        ).setColor(Utils.getAttrColor(applicationContext, R.attr.colorPrimary))
            .setSmallIcon(R.drawable.ic_app_logo)
            .setLargeIcon(largeIcon)
            .setContentTitle(notificationTitle)
            .setContentText(notificationText)
            .setContentIntent(pendingApp)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setAutoCancel(true)

        // Every geofence notification is posted under one fixed id, so a later transition replaces
        // the notification shown for an earlier one.
        notificationBuilder.build().run {
            flags = flags or Notification.FLAG_AUTO_CANCEL
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    ?.let { it as NotificationManager }?.notify(Constants.PUSH_NOTIFICATION_GEOFENCE, this)
        }
    }

    /**
     * Links each Google transition constant to the app's own direction code, which is sent in the
     * broadcast, and to a localized label, which is used in the notification title.
     */
    enum class EventType(
            val googleConst: Int,
            val beaconConst: Int,
            @StringRes val stringRes: Int
    ) {

        ENTER(
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER,
                1,
                R.string.notification_geofence_enter
        ),
        EXIT(
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT,
                2,
                R.string.notification_geofence_exit
        );

        companion object {

            /**
             * Returns null for any code other than enter or exit, such as a dwell transition, and
             * createWork treats that as nothing to do.
             */
            fun fromGoogleConst(const: Int): EventType? =
                    EventType.values().firstOrNull { const == it.googleConst }
        }
    }
}
