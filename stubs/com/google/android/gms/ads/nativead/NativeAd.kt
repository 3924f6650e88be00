package com.google.android.gms.ads.nativead

import android.content.Context

/** Stand-in for the ads SDK's native ad (see Ads.kt): loading never fills one. */
class NativeAd private constructor() {
    fun destroy() {}

    companion object {
        fun load(context: Context, onLoaded: (NativeAd) -> Unit) {}
    }
}
