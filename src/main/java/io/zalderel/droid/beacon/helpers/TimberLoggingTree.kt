package io.zalderel.droid.beacon.helpers

import android.util.Log
import io.zalderel.droid.beacon.base.util.Logger
import timber.log.Timber

/**
 * Writes every Timber call to the log file (logs.txt, through Logger and LogManager) and to
 * logcat, as "<level>/<tag>: <message>". Timber has already appended any Throwable's stack trace.
 */
class TimberLoggingTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val level = "VDIWEA".getOrElse(priority - Log.VERBOSE) { '?' }
        Logger.log("$level/${tag ?: "Beacon"}: $message")
    }
}
