/*
 * Drives MainActivity through its drawer and its back handling, and checks the screen that ends up
 * in the main container each time. Each test changes one starting condition before launch: the
 * first-run flag, the retry setting, or the large-screen qualifier. It then checks what the user
 * would see: toolbar titles, document text, toasts, the snackbar, and the side pane. Helpers from
 * AppTest do the host's work. open() selects a drawer item and runs the main looper. launch() also
 * registers each activity so that it is torn down after the test.
 */
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.allowedapps.IntroFragment
import app.allowedapps.MainFragment
import base.ScreenConfig
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import fragments.ServersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import utils.AppPrefs

class NavigationTest : AppTest() {

    /**
     * The fragment now in the main container is what the tests treat as the open screen.
     */
    private val MainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun drawerItemsOpenTheirScreens() {
        val activity = launch()
        // mapOf keeps insertion order, so nav_home is opened last and the loop leaves the activity
        // on home. Each title is checked right after its own item opens.
        val titles = mapOf(
            R.id.nav_servers to "Servers", R.id.nav_purchase to "Go premium", R.id.nav_privacy to "Privacy policy",
            R.id.nav_notifications to "Notifications", R.id.nav_terms to "Terms of use",
            R.id.nav_allowed_apps to "Allowed apps", R.id.nav_settings to "Settings", R.id.nav_home to "VPN Client"
        )
        for ((item, title) in titles) {
            activity.open(item)
            assertEquals(title, activity.binding.toolbar.title)
        }
        // Both documents are checked by their first line only, the heading followed by a newline.
        activity.open(R.id.nav_privacy)
        assertTrue(text(activity, R.id.document).startsWith("Privacy policy\n"))
        activity.open(R.id.nav_terms)
        assertTrue(text(activity, R.id.document).startsWith("Terms of use\n"))

        // Share only has to start an ACTION_SEND activity; whether anything handles it is not
        // checked.
        activity.open(R.id.nav_share)
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.action)
        // From here on, Robolectric fails any started activity that nothing resolves, so the rate
        // item meets no handler and its toast is what gets checked.
        shadowOf(app).checkActivities(true)
        activity.open(R.id.nav_rate)
        assertEquals("No app can handle this action", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun purchaseAnswersUnpaid() {
        val activity = launch()
        assertTrue(activity.binding.navigation.menu.findItem(R.id.nav_purchase).isVisible)
        activity.open(R.id.nav_purchase)
        // Premium is off before every test, so a buy that does not go through must leave the VIP
        // toolbar item hidden.
        activity.findViewById<View>(R.id.buy).performClick()
        assertEquals("The purchase did not go through. Premium is off.", text(activity, R.id.status))
        assertFalse(activity.binding.toolbar.menu.findItem(R.id.menu_vip).isVisible)
    }

    @Test
    fun changedRetryCountShowsWhileConnecting() {
        // The only stored server points at loopback port 1, and the test expects the connect
        // attempt there to fail and be retried.
        addServers(Server(1, "DE", "Berlin", "127.0.0.1", 1))
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_ENABLED, true).commit()
        val activity = launch()
        activity.open(R.id.nav_settings)
        // The typed 5 must reach the connect attempt: the expected status ends "of 5". Back
        // returns to home, where the connect button is.
        activity.findViewById<EditText>(R.id.max_retries).setText("5")
        activity.onBackPressed()
        idle()
        activity.findViewById<View>(R.id.connect).performClick()
        idle()
        // Retrying happens off the main thread, so the status is polled: up to 200 checks, 50 ms
        // apart.
        waitFor { text(activity, R.id.tvLog) == "Retrying 1 of 5" }
    }

    @Test
    fun backReturnsHomeThenLeaves() {
        val activity = launch()
        activity.open(R.id.nav_settings)
        // The first back goes from Settings to home rather than leaving the app. Only the second
        // back finishes the activity.
        activity.onBackPressed()
        idle()
        assertTrue(activity.shown is MainFragment)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun introShowsOnFirstRunOnly() {
        // This overrides the false value AppTest stores, so the intro shows.
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_FIRST_RUN, true).commit()
        val activity = launch()
        assertTrue(activity.shown is IntroFragment)
        // Tapping the agreement label opens the terms address as a view intent, which is read back
        // here.
        activity.findViewById<View>(R.id.agree_label).performClick()
        assertEquals("https://www.example.com/terms", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.app_info).performClick()
        idle()
        // The snackbar is looked up by the Material library's text id in the window's decor view.
        val snackbar = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("VPN Client", snackbar.text)
        activity.findViewById<View>(R.id.continueToApp).performClick()
        idle()
        assertTrue(activity.shown is MainFragment)
        // A fresh launch after continuing goes straight home, so continuing must record that the
        // intro was seen.
        assertTrue(launch().shown is MainFragment)

        // The flag is set again so that the close button can be checked on a new intro.
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_FIRST_RUN, true).commit()
        val again = launch()
        again.findViewById<View>(R.id.close).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenShowsServersBesideHome() {
        val activity = launch()
        assertTrue(ScreenConfig.isLargeScreen)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nativeAdView).visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_side) is ServersFragment)
        assertEquals(View.VISIBLE, activity.binding.fragmentSide!!.visibility)
        activity.open(R.id.nav_settings)
        assertEquals(View.GONE, activity.binding.fragmentSide!!.visibility)
        activity.open(R.id.nav_home)
        assertEquals(View.VISIBLE, activity.binding.fragmentSide!!.visibility)
    }
}
