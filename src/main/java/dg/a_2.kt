package dg

import android.util.Log

/** The app's log: a message, an error, a warning. */
object a_2 {
    object a {
        private const val TAG = "VPN"

        fun a(message: String) {
            Log.d(TAG, message)
        }

        fun c(e: Throwable) {
            Log.e(TAG, e.message, e)
        }

        fun m(e: Throwable) {
            Log.w(TAG, e.message, e)
        }
    }
}
