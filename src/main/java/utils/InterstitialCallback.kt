/*
 * When the user closes a full-screen ad, reports it to AdsManager.onInterstitialShown together
 * with the activity that showed it.
 */
package utils

import android.app.Activity
import com.brilelin.ovpn.helpers.AdsManager
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialCallback(private val adsManager: AdsManager, private val activity: Activity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        adsManager.onInterstitialShown(activity)
    }
}
