/*
 * Robolectric checks of ads and of the update prompt. A user without premium sees the native ad,
 * and a full-screen ad is shown on resume and on picking a server once the show interval has
 * passed. A premium user sees neither kind of ad. An available immediate update starts with
 * request code 63, and after a cancel the dialog's positive button starts it again. Time is moved
 * on by idling the main looper's clock, not by waiting.
 */
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.models.Server
import com.brilelin.ovpn.helpers.AdsManager
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import utils.PremiumManager
import java.time.Duration

class AdsTest : AppTest() {
    /**
     * The tests read the manager's loaded-ad and timing state directly.
     */
    private val ads = AdsManager.get()

    /**
     * Moves the main looper's clock one show interval forward and runs the tasks that fall due, so
     * the timing rule allows another ad.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsManager.SHOW_INTERVAL))

    /** Whether the loaded full-screen ad was shown by what happens: the timing rule then holds the next one back. */
    private fun adShownBy(action: () -> Unit): Boolean {
        later()
        // The precondition makes a false result mean the action showed nothing, not that no ad was
        // loaded or due.
        assertTrue(ads.hasLoadedAd && ads.isTimeToShowCutLoader())
        action()
        idle()
        // Showing an ad restarts the interval, so "not due" right after the action shows an ad was
        // displayed.
        return !ads.isTimeToShowCutLoader()
    }

    @Test
    fun phoneUsersWithoutPremiumSeeNativeAdAndTimedFullScreenAds() {
        addServers(Server(1, "DE", "Frankfurt", "127.0.0.1", 1))
        val activity = launch()
        val adView = activity.findViewById<View>(R.id.nativeAdView)
        assertEquals(View.VISIBLE, adView.visibility)
        // After the native ads are destroyed, the ad view must be GONE.
        activity.destroyNativeAds()
        assertEquals(View.GONE, adView.visibility)

        // Cycling the last activity through pause, stop, restart and resume counts as returning to
        // the app.
        assertTrue(adShownBy { activities.last().pause().stop().restart().resume() })
        // Opens the server list with one row and taps the first server.
        assertTrue(adShownBy { showServers(activity, 1).findViewHolderForAdapterPosition(0)!!.itemView.performClick() })
    }

    @Test
    fun premiumUsersSeeNoAds() {
        // Premium is set before launch, so the activity starts already premium.
        PremiumManager.getInstance().isPremium = true
        val activity = launch()
        later()
        activities.last().pause().stop().restart().resume()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nativeAdView).visibility)
        // Even after a full interval and a resume, no full-screen ad is loaded.
        assertNull(ads.interstitialAd)
    }

    @Test
    fun immediateUpdateStartsWithRequest63AndRefusalAsksAgain() {
        val requests = mutableListOf<Int>()
        // The fake store keeps its own behavior but records every request code it is asked to
        // start with.
        val store = object : FakeAppUpdateManager(app) {
            override fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int) =
                super.startUpdateFlowForResult(info, type, activity, requestCode).also { requests.add(requestCode) }
        }
        // Offers version code 2 with the immediate update type allowed.
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { activities.add(it) }
        // Kotlin stores a lazy property in a field with the "$delegate" suffix. Swapping it before
        // setup() makes onCreate's update check use the fake store.
        MainActivity::class.java.getDeclaredField("appUpdateManager\$delegate").apply { isAccessible = true }.set(controller.get(), lazyOf(store))
        val activity = controller.setup().get()
        idle()
        assertEquals(listOf(63), requests)
        assertTrue(store.isImmediateFlowVisible)

        store.userRejectsUpdate()
        // A cancelled result under 63 brings up a dialog asking again.
        shadowOf(activity).callOnActivityResult(63, Activity.RESULT_CANCELED, null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // A second 63 shows that the positive button started the immediate flow again.
        assertEquals(listOf(63, 63), requests)
    }
}
