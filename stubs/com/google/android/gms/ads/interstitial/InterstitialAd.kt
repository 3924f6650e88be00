package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.FullScreenContentCallback

/** Stand-in for the ads SDK's full-screen ad (see Ads.kt): a blank ad that closes as it shows. */
class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, onLoaded: (InterstitialAd) -> Unit) {
            Handler(Looper.getMainLooper()).post { onLoaded(InterstitialAd()) }
        }
    }
}
