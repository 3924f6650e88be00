package com.google.android.gms.ads.nativead

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Stand-in for the ads SDK's native ad (see Ads.kt): a blank ad. */
class NativeAd private constructor() {
    fun destroy() {}

    companion object {
        fun load(context: Context, onLoaded: (NativeAd) -> Unit) {
            Handler(Looper.getMainLooper()).post { onLoaded(NativeAd()) }
        }
    }
}
