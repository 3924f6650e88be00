package com.google.firebase.crashlytics

import android.util.Log

/** Stand-in for the crash reporter (not served), whose service cannot be had here: it logs locally. */
class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i("Crashlytics", message)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
