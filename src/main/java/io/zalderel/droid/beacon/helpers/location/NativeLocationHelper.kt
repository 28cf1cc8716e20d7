/*
 * Serves locations from the platform LocationManager as RxJava 1 Observables. Without fine
 * location permission, each public method returns an empty Observable that completes at once.
 * getLocationUpdates emits the cached last fix first, which may be null. It then registers a
 * LocListener on the main looper that forwards each new fix into an emitter, and unregisters it on
 * unsubscribe. getSingleLocation reuses that stream and takes its first non-null fix, while
 * getLastLocation returns only the cached fix.
 */
package io.zalderel.droid.beacon.helpers.location

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import io.zalderel.droid.beacon.helpers.extensions.haveFineLocationPermission
import rx.Emitter
import rx.Observable
import timber.log.Timber

/**
 * [LocationHelper] implementation that uses the native Android [LocationManager]
 */
class NativeLocationHelper(private val settings: LocationHelper.Settings) : LocationHelper {

    override fun getLocationUpdates(context: Context): Observable<Location> {
        if (!context.haveFineLocationPermission()) {
            Timber.w("No location permission")
            return Observable.empty()
        }

        val locManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationProvider = getProvider(locManager)

        // A disabled provider is only logged; updates are still requested on it below.
        try {
            if (!locManager.isProviderEnabled(locationProvider)) {
                Timber.w("Location services are off")
            }
        } catch (e: SecurityException) {
            Timber.w("Couldn't determine if location services are enabled or not")
        }

        val locationListener = LocListener()

        // getLastKnownLocation runs when the Observable is built, not when it is subscribed. Its
        // result can be null, which is why the stream uses null-safe access and getSingleLocation
        // filters.
        return Observable.just(
            locManager.getLastKnownLocation(locationProvider)
        ).doOnNext {
            Timber.i("Starting with last known location: $it")
        }.flatMap {
            // The callback is assigned before requestLocationUpdates, so the lateinit property is
            // set before any fix can arrive.
            Observable.create({ emitter: Emitter<Location> ->
                locationListener.onLocationResult = { location ->
                    emitter.onNext(location)
                }

                locManager.requestLocationUpdates(
                    locationProvider,
                    settings.fastestIntervalMS,
                    settings.smallestDisplacementMeters,
                    locationListener,
                    Looper.getMainLooper()
                )

            }, Emitter.BackpressureMode.DROP).doOnUnsubscribe {
                locManager.removeUpdates(locationListener)
            }
        }.distinctUntilChanged {
            it?.time
        }.doOnSubscribe {
            Timber.i("Start getting location updates via Native LocationManager")
        }.doOnNext {
            Timber.i("Got location: $it fixed at ${it?.time}")
        }.doOnUnsubscribe {
            Timber.i("Stop monitoring location updates")
        }
    }

    override fun getSingleLocation(context: Context): Observable<Location> {
        // take(1) unsubscribes after the first real fix, which triggers removeUpdates on the
        // listener.
        return getLocationUpdates(context).filter { it != null }.take(1)
    }

    override fun getLastLocation(context: Context): Observable<Location> {
        if (!context.haveFineLocationPermission()) {
            Timber.w("No location permission")
            return Observable.empty()
        }

        val locManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return Observable.just(locManager.getLastKnownLocation(getProvider(locManager)))
    }

    private fun getProvider(locManager: LocationManager): String {
        // An empty Criteria with enabledOnly set to true picks any enabled provider. The network
        // provider is used when none qualifies.
        return locManager.getBestProvider(Criteria(), true) ?: LocationManager.NETWORK_PROVIDER
    }

    class LocListener : LocationListener {

        /**
         * If onLocationChanged ran before this was assigned, Kotlin would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var onLocationResult: (Location) -> Unit

        override fun onLocationChanged(location: Location) {
            onLocationResult(location)
        }

        override fun onProviderDisabled(provider: String) {
            Timber.w("Location provider disabled: $provider")
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Timber.w("Location status changed. Provider: $provider. Status: $status; extras: $extras")
        }

    }

}
