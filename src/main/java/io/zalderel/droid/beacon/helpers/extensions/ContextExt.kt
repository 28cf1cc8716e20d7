/*
 * Location-permission and foreground checks as Context extensions, which Java sees as static
 * methods of the class ContextExt.
 */
@file:JvmName("ContextExt")

package io.zalderel.droid.beacon.helpers.extensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import io.zalderel.droid.beacon.base.util.Utils

fun Context.haveBackgroundLocationPermission(): Boolean {
    // Below Android 10 (Q) there is no separate background-location permission, so this check
    // passes without asking the system.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun Context.haveFineLocationPermission(): Boolean {
    return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun Context.haveLocationPermission(): Boolean {
    // Logs at error level on every call, and each check runs twice: once for the log and once for
    // the result.
    Log.e("ContextExt", "haveFineLocationPermission: ${haveFineLocationPermission()}; haveBackgroundLocationPermission ${haveBackgroundLocationPermission()}")
    return haveFineLocationPermission() && haveBackgroundLocationPermission()
}

fun Context.isForeground() = Utils.isForeground(this)
