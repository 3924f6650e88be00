package utils

import android.app.Activity

/**
 * Stand-in for the billing service, which cannot be had here: every user is unpaid and a
 * purchase never goes through. Only a test sets isPremium.
 */
class PremiumManager private constructor() {
    var isPremium = false

    fun purchase(activity: Activity, onResult: (paid: Boolean) -> Unit) {
        onResult(false)
    }

    companion object {
        private val instance = PremiumManager()

        fun getInstance() = instance
    }
}
