/*
 * Thin wrappers over android.util.Log, one per level, each passing its tag and message straight
 * through; failure forwards to the error that takes a throwable, and log forwards to debug.
 */
package logging

import android.util.Log

/** The app's logger: each call writes to android.util.Log under the tag given. */
object AppLogger {
    fun failure(tag: String, message: String, e: Throwable) = error(tag, message, e)

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun error(tag: String, message: String, e: Throwable) {
        Log.e(tag, message, e)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun log(tag: String, message: String) = debug(tag, message)
}
