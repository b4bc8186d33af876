/*
 * Mirrors each message to logcat and, once init has named the file, appends a timestamped line to
 * it; tailBytes reads back the rotated copy plus the current file. Both share one lock, so
 * rotation and reads never interleave; before init, log reaches only logcat and tailBytes returns
 * an empty array.
 */
package com.evdadex.remote

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logcat plus a small rotating log file in the app's files directory. */
object FileLog {
    private var file: File? = null
    private val lock = Object()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the lock.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun init(c: Context) {
        file = File(c.filesDir, "remote.log")
    }

    fun log(msg: String) {
        Log.i("EvdadexRemote", msg)
        val f = file ?: return
        synchronized(lock) {
            try {
                // Past about 1 MB, the current file overwrites the old one and is truncated,
                // keeping roughly 2 MB in total.
                if (f.length() > 1_000_000) {
                    val old = File(f.parentFile, "remote.old.log")
                    f.copyTo(old, true)
                    f.writeText("")
                }
                f.appendText("${fmt.format(Date())} $msg\n")
            } catch (_: Exception) {
            }
        }
    }

    /** Last [max] bytes of the persistent log (previous file + current). */
    fun tailBytes(max: Int): ByteArray {
        val f = file ?: return ByteArray(0)
        synchronized(lock) {
            try {
                val old = File(f.parentFile, "remote.old.log")
                val all = (if (old.exists()) old.readBytes() else ByteArray(0)) +
                    (if (f.exists()) f.readBytes() else ByteArray(0))
                // For example, max = 100 with 250 bytes combined returns bytes 150 to 249.
                return if (all.size > max) all.copyOfRange(all.size - max, all.size) else all
            } catch (_: Exception) {
                return ByteArray(0)
            }
        }
    }
}
