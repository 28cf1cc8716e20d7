/*
 * Formats a log entry with a millisecond timestamp header and sends it to both the app's log file
 * and Logcat.
 */
package io.zalderel.droid.beacon.base.util;

import android.util.Log;

import io.zalderel.droid.beacon.data.file.LogManager;

import java.util.Date;

public class Logger {
	private static final String TAG = "Logs";
	private static final String BRK = "\n\r";

    public static void log(String user, String line) {
        // The header ends with BRK, so the message itself starts on the next line.
        line = "=====> #" + new Date().getTime() + "# USER("+user+"): " + BRK + line;
        _log(line);
    }

    public static void log(String line) {
        line = "=====> #" + new Date().getTime() + "# " + BRK + line;
        _log(line);
    }

    private static void _log(String line) {
        LogManager.writeLine(line);
        Log.d(TAG, line);
    }
}
