/*
 * Appends text lines to one logs.txt file in the app cache directory, reads the whole file back,
 * deletes it and exposes it as a content Uri. The File is resolved lazily on the first use of any
 * member, and that step also creates the file or trims it. writeLine, readLines and deleteLogFile
 * all lock on this object, so their file access never interleaves.
 */
package io.zalderel.droid.beacon.data.file

import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import io.zalderel.droid.beacon.base.BeaconApp
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.io.readText

/**
 * Manages log file.
 */
object LogManager {
    /**
     * 3 × 1024 × 1024 bytes, which is 3 MiB.
     */
    private const val MAX_FILE_SIZE = 3145728L
    /**
     * The size check runs only once per process, on this first access, so the file can grow past
     * the cap until the next launch. If creating or trimming throws, the error is only printed and
     * the same File is still returned.
     */
    private val file: File by lazy {
        var logFile = File(BeaconApp.get().cacheDir, "logs.txt")
        try {
            if (!logFile.exists()) {
                logFile.createNewFile()
                Log.d(TAG, "File created")
            } else if (logFile.length() > MAX_FILE_SIZE) {
                cutViolatingBeginning(logFile)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        logFile
    }

    @JvmStatic
    fun getUriFromFile(): Uri = FileProvider.getUriForFile(BeaconApp.get(), "io.zalderel.droid.beacon.fileprovider", file)

    @JvmStatic
    fun isEmpty(): Boolean = readLines().isEmpty()

    @JvmStatic
    fun writeLine(line: String?) {
        synchronized(this) {
            try {
                if (line != null && line.isNotEmpty()) {
                    // Opens in append mode and writes the separator before each line, so the file
                    // starts with a separator and has none at its end.
                    FileWriter(file, true).use { writer ->
                        val lineSeparator = System.getProperty("line.separator")
                        writer.append(lineSeparator)
                        writer.append(line)
                        writer.flush()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun readLines(): String {
        synchronized(this) {
            return if (file.exists()) file.readText() else ""
        }
    }

    @JvmStatic
    fun deleteLogFile() {
        synchronized(this) {
            // The lazy File keeps its path, so a later writeLine creates the file again through
            // FileWriter, and until then readLines finds no text.
            if (file.exists()) {
                file.delete()
            }
        }
    }

    // Moves the last MAX_FILE_SIZE bytes to the start of the file and truncates the rest
    private fun cutViolatingBeginning(logFile: File) {
        val raf = RandomAccessFile(logFile, "rw")
        val inChannel = raf.channel
        // For a 4,194,304-byte file the copy starts at offset 1,048,576. The target is this same
        // channel at its current position, which is 0 right after opening.
        inChannel.transferTo(logFile.length() - MAX_FILE_SIZE, MAX_FILE_SIZE, inChannel)
        raf.setLength(MAX_FILE_SIZE)
        raf.close()
    }

    private val TAG = "LogManager"
}
