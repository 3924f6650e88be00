package utils

import android.util.Log

/** The app's log: a message, an error, a warning. */
object AppLog {
    private const val TAG = "VPN"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    fun w(e: Throwable) {
        Log.w(TAG, e.message, e)
    }
}
