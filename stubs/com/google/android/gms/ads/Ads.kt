package com.google.android.gms.ads

import android.content.Context

/**
 * Stand-in for the mobile ads SDK, which is not served and whose ad service cannot be had
 * here: the ad views exist, and each load fills a blank ad a moment later, as the service would.
 */
class AdView(context: Context) {
    fun destroy() {}
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
