/*
 * Signs requests bound for the listed hosts and reports their network failures; requests to any
 * other host pass through unchanged. For a listed host it reads the stored credentials on every
 * request, and if there are any it signs method, path, user id and timestamp with HMAC-SHA256 and
 * adds user, timestamp and Authorization headers; with no credentials the request goes out
 * unsigned. If the call then throws, the exception is logged and rethrown. Socket errors also
 * record the connection type and a TCP probe result to Crashlytics as breadcrumbs.
 */
package io.zalderel.droid.beacon.data.cloud

import android.text.TextUtils

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.base.util.Connectivity
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.helpers.SecurityHelper

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

class AuthInterceptor(private val hostsToIntercept: List<String>, private val connectTimeoutMS: Int) : Interceptor {

    companion object {
        private const val TAG = "AuthInterceptor"
    }

    /**
     * Read once, when the interceptor is built: the system property if it is set, otherwise the
     * given default. The port is fixed.
     */
    private val pingHost = System.getProperty("beacon.probe.host", "8.8.8.8")
    private val pingPort = 443

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response? {
        var request : Request = chain.request()
        // This is an exact match on the host string, so a subdomain of a listed host is neither
        // signed nor reported.
        if (hostsToIntercept.contains(request.url().host())) {
            val credentials = SharedPreferenceUtils.getUserCredentials(BeaconApp.get())
            if (credentials != null) {
                // One timestamp value feeds both the signed string and the X-SVBeacon-TS header,
                // so the server can rebuild the same input.
                val timestamp = Utils.getEpochTimestamp()
                // Sign method, path, user id and timestamp with the user's secret key
                val data = listOf(request.method(), request.url().uri().path, credentials.ID, timestamp.toString())
                // The parts are joined with newlines, so a GET to /reports by user u1 at timestamp
                // T signs "GET\n/reports\nu1\nT". The path excludes the query string, so query
                // parameters are not part of the signature.
                val signature = SecurityHelper.signHMAC256(TextUtils.join("\n",data), credentials.secretKey)
                // addHeader appends, so any header of the same name already on the request is kept
                // alongside these.
                request = request.newBuilder()
                        .addHeader("X-SVBeacon-User", credentials.ID)
                        .addHeader("X-SVBeacon-TS", timestamp.toString())
                        .addHeader("Authorization", "SVAuth1 $signature")
                        .addHeader("Connection", "keep-alive") // force keep-alive
                        .build()
            }

            // Catching Exception also covers runtime errors. The original exception is rethrown
            // after logging, so callers still see the failure.
            try {
                return chain.proceed(request)
            } catch (e: Exception) {
                processException(request, e)
                throw e
            }
        } else {
            return chain.proceed(request)
        }
    }

    /**
     * Every failure is logged to Timber. Only socket errors trigger the diagnostics and
     * Crashlytics recording. SocketTimeoutException is not a subclass of SocketException, which is
     * why both are tested.
     */
    private fun processException(request: Request, e: Exception) {
        val logMessage = "Error making ${request.method()} request to ${request.url()}"

        if (e is SocketTimeoutException || e is SocketException) {
            // These breadcrumbs are logged before recordException so that they appear ahead of the
            // exception in the report.
            logConnectionType()
            logPingResult()
            FirebaseCrashlytics.getInstance().log(logMessage)
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        Timber.tag("Networking").e(e, logMessage)
    }

    /**
     * This blocks the calling thread for up to connectTimeoutMS while the probe connects.
     */
    private fun logPingResult() {
        val pingResult = pingInternet()
        val logMessage = "Ping $pingHost:$pingPort ${if (pingResult) "succeed" else "failed"}"
        Timber.tag("Networking").i(logMessage)
        FirebaseCrashlytics.getInstance().log(logMessage)
    }

    private fun logConnectionType() {
        val connectionType = Connectivity.getNetworkConnectionType(BeaconApp.get().applicationContext)
        val logMessage = "Connection: $connectionType"
        Timber.tag("Networking").i(logMessage)
        FirebaseCrashlytics.getInstance().log(logMessage)
    }

    /**
     * The probe is a plain TCP connect, not ICMP. It returns true only if the connect finishes
     * within connectTimeoutMS. Any IOException yields false, and the socket is closed in every
     * case.
     */
    private fun pingInternet(): Boolean {
        val socket = Socket()
        val socketAddress = InetSocketAddress(pingHost, pingPort)
        var internetAvailable = false

        try {
            socket.connect(socketAddress, connectTimeoutMS)
            internetAvailable = socket.isConnected
        } catch (e: IOException) {
        } finally {
            try {
                socket.close()
            } catch (e: IOException) {
            }

        }
        return internetAvailable
    }
}
