package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.FullScreenContentCallback

/** Stand-in for the ads SDK's full-screen ad (see Ads.kt): loading never fills one. */
class InterstitialAd private constructor() {
    /** Sets the callback for the shown ad. */
    fun a(callback: FullScreenContentCallback) {}

    /** Shows the ad. */
    fun b(activity: Activity) {}

    companion object {
        fun load(context: Context, onLoaded: (InterstitialAd) -> Unit) {}
    }
}
