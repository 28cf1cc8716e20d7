/*
 * Defines how the app obtains device locations as RxJava 1 streams, with three preset update
 * rates. It also adds extensions that test for Null Island and that turn an Android Location into
 * a UserLocation record ready to store or send. That conversion either encrypts the coordinates
 * with the user's content key or stores them in plain form, then stamps the fix's metadata.
 */
package io.zalderel.droid.beacon.helpers.location

import android.content.Context
import android.location.Location
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.entities.UserCredentials
import io.zalderel.droid.beacon.entities.UserLocation
import io.zalderel.droid.beacon.helpers.SecurityHelper
import rx.Observable

interface LocationHelper {

    /**
     * Minimum time in milliseconds and minimum distance in meters between updates, handed straight
     * to LocationManager.requestLocationUpdates by NativeLocationHelper.
     */
    class Settings(
        val fastestIntervalMS: Long,
        val smallestDisplacementMeters: Float
    ) {
        companion object {
            /**
             * The presets run from frequent to sparse: 2 s and 5 m, then 10 s and 10 m, then 60 s
             * and 50 m.
             */
            @JvmField val FOREGROUND = Settings(2000L, 5f)
            @JvmField val ACTIVE_BACKGROUND = Settings(10000L, 10f)
            @JvmField val PERIODIC_BACKGROUND = Settings(60000L, 50f)
        }
    }

    companion object Factory {
        /**
         * The context is not used, and every call builds a NativeLocationHelper.
         */
        fun create(context: Context, settings: Settings): LocationHelper = NativeLocationHelper(settings)
    }

    /**
     * Go checking the coordinates.
     * Observable will never return. Therefore you should unsubscribe from the observable when you're done getting location results.
     */
    fun getLocationUpdates(context: Context): Observable<Location>

    /**
     * Get one location update
     */
    fun getSingleLocation(context: Context): Observable<Location>

    /**
     * Get last location from the device
     */
    fun getLastLocation(context: Context): Observable<Location>

}

fun Location.isNullIsland(): Boolean {
    return Utils.isNullIsland(this)
}

fun UserLocation.isNullIsland(key: String): Boolean {
    return Utils.isNullIsland(this, key)
}

@JvmOverloads
fun Location.toUserLocation(
    context: Context,
    trigger: String?,
    encryptLocation: Boolean,
    emergency: Boolean,
    ghosted: Boolean? = null
): UserLocation {
    val userLoc = UserLocation()
    val loc = io.zalderel.droid.beacon.entities.Location()
    loc.latitude = this.latitude
    loc.longitude = this.longitude

    // Only the JSON of the latitude/longitude pair is encrypted; accuracy, timestamp, battery and
    // flags below are always set in plain form.
    if (encryptLocation) {
        val userCreds: UserCredentials =
            SharedPreferenceUtils.getUserCredentials(context)
        val locEncrypted: String =
            SecurityHelper.encrypt(
                Utils.gson().toJson(loc),
                userCreds.contentKey
            )
        userLoc.locationEncrypted = locEncrypted
    } else {
        userLoc.setLocation(loc)
    }

    userLoc.accuracy = this.accuracy
    userLoc.createdOn = Utils.getEpochTimestamp().toDouble()
    userLoc.batteryLevel = Utils.getBatteryLevel(context).toDouble()
    // Flags are stored as integers, so true becomes 1 and false becomes 0.
    userLoc.emergency = if (emergency) 1 else 0

    // A null trigger or null ghosted leaves that field of UserLocation untouched rather than
    // writing a value.
    trigger?.let {
        userLoc.trigger = it
    }

    ghosted?.let {
        userLoc.ghosted = if (it) 1 else 0
    }

    return userLoc
}
