package com.brilelin.ovpn.helpers

import android.app.Activity
import android.os.SystemClock
import base.BaseActivity
import base.ScreenConfig
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import utils.AppSettings
import utils.InterstitialCallback
import utils.UserStatus

/** The ads of users without premium: a native ad on the home screen and full-screen ads between screens. */
class AdsManager private constructor() {
    var adView: AdView? = null
    var nativeAd: NativeAd? = null
    var interstitialAd: InterstitialAd? = null
    private var lastShown = 0L

    val hasLoadedAd: Boolean
        get() = interstitialAd != null

    val isUserOwner: Boolean
        get() = UserStatus.get().isUserOwner

    /** Full-screen ads keep SHOW_INTERVAL apart. */
    fun isTimeToShowCutLoader() = SystemClock.elapsedRealtime() - lastShown >= SHOW_INTERVAL

    /** For users who see ads on a phone, loads a native ad that takes the place of the shown one. */
    fun update(activity: BaseActivity) {
        if (AppSettings.hideAds() || isUserOwner || ScreenConfig.isLargeScreen) return
        NativeAd.load(activity) { ad ->
            activity.destroyNativeAds()
            nativeAd?.destroy()
            nativeAd = ad
            activity.onNativeAdLoaded(ad)
        }
    }

    /** A native ad that did not load before is tried again. */
    fun onResume(activity: BaseActivity) {
        if (nativeAd == null) update(activity)
    }

    fun loadInterstitialAd(activity: Activity) {
        InterstitialAd.load(activity) { interstitialAd = it }
    }

    /** A full-screen ad was closed: the interval counts from now and the next ad loads. */
    fun onInterstitialShown(activity: Activity) {
        interstitialAd = null
        lastShown = SystemClock.elapsedRealtime()
        loadInterstitialAd(activity)
    }

    companion object {
        const val SHOW_INTERVAL = 60_000L
        private val instance = AdsManager()

        fun get() = instance

        /** Shows the loaded full-screen ad to a user without premium when it is time for one. */
        fun showInterstitialAd(activity: Activity) = with(instance) {
            if (!AppSettings.hideAds() && !isUserOwner && hasLoadedAd && isTimeToShowCutLoader()) {
                interstitialAd?.fullScreenContentCallback = InterstitialCallback(this, activity)
                interstitialAd?.show(activity)
            }
        }

        fun showAd(activity: Activity) = showInterstitialAd(activity)
    }
}
