/*
 * Robolectric checks of the allowed-apps screen. Of four installed apps, the three that request
 * INTERNET are listed, as Browser, Chat and Mail. The search narrows the rows, and row taps and
 * the all-off and all-on buttons update the "n of 3" count. That count survives the view being
 * rebuilt. Switching an app off while connected asks, on back, whether to disconnect. Once
 * confirmed, the next connection leaves that package out of the tunnel, which the TunnelBuilder
 * shadow records.
 */
import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.models.Server
import com.mancj.materialsearchbar.MaterialSearchBar
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import core.ConnectionStatus
import core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import standin.TunnelServer
import utils.AppPrefs

/**
 * Every VpnService.Builder in these tests goes through TunnelBuilder's addDisallowedApplication.
 */
@Config(shadows = [AllowedAppsTest.TunnelBuilder::class])
class AllowedAppsTest : AppTest() {

    /** Records the apps that the tunnel leaves out. */
    @Implements(VpnService.Builder::class)
    class TunnelBuilder {
        @RealObject
        lateinit var builder: VpnService.Builder

        @Implementation
        fun addDisallowedApplication(packageName: String): VpnService.Builder {
            disallowed.add(packageName)
            return builder
        }

        companion object {
            /**
             * The list lives in the companion, so the service's builder and the test read the same
             * list.
             */
            val disallowed = mutableListOf<String>()
        }
    }

    /**
     * Installs a package in Robolectric's package manager that requests one permission;
     * nonLocalizedLabel is the name the list shows.
     */
    private fun install(packageName: String, label: String, permission: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            requestedPermissions = arrayOf(permission)
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
    }

    /**
     * Waiting for container to become visible ends the loading. Laying out the list creates the
     * child views that getChildAt reads.
     */
    private fun showApps(activity: MainActivity): RecyclerView {
        activity.open(R.id.nav_allowed_apps)
        waitFor { activity.findViewById<View>(R.id.container)?.visibility == View.VISIBLE }
        val list = activity.findViewById<RecyclerView>(R.id.rvAppsList)
        list.laidOut()
        return list
    }

    private fun launchWithApps(): MainActivity {
        install("org.example.browser", "Browser", Manifest.permission.INTERNET)
        install("org.example.chat", "Chat", Manifest.permission.INTERNET)
        install("org.example.mail", "Mail", Manifest.permission.INTERNET)
        install("org.example.camera", "Camera", Manifest.permission.CAMERA)
        return launch()
    }

    @Test
    fun listsInternetAppsAndSwitchesThem() {
        val activity = launchWithApps()
        val list = showApps(activity)
        assertEquals("Allowed apps", activity.binding.toolbar.title)
        // The camera app is not counted; it differs from the others only by requesting CAMERA
        // rather than INTERNET.
        assertEquals("3 of 3", text(activity, R.id.sActiveApps))
        assertEquals(listOf("Browser", "Chat", "Mail"), (0..2).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text })

        activity.findViewById<MaterialSearchBar>(R.id.searchBar).searchEditText.setText("ma")
        idle()
        // Of the three apps, only one row is left for "ma".
        assertEquals(1, list.adapter!!.itemCount)
        activity.findViewById<MaterialSearchBar>(R.id.searchBar).searchEditText.setText("")
        idle()
        // Clearing the search brings all rows back, and they are laid out again before the tap.
        list.laidOut()
        // The second row, Chat, is switched off, leaving 2 of 3.
        list.getChildAt(1).performClick()
        assertEquals("2 of 3", text(activity, R.id.sActiveApps))
        activity.findViewById<View>(R.id.disableAll).performClick()
        assertEquals("0 of 3", text(activity, R.id.sActiveApps))
        activity.findViewById<View>(R.id.enableAll).performClick()
        assertEquals("3 of 3", text(activity, R.id.sActiveApps))
        // the screen's view made again, as on a return from the back stack
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Detaching and reattaching destroys and recreates the fragment's view, and the count must
        // still read 3 of 3.
        activity.supportFragmentManager.beginTransaction().detach(screen).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(screen).commitNow()
        waitFor { activity.findViewById<View>(R.id.container)?.visibility == View.VISIBLE }
        assertEquals("3 of 3", text(activity, R.id.sActiveApps))

        activity.onBackPressed()
        idle()
        // Back returns to the home screen, whose title is "VPN Client".
        assertEquals("VPN Client", activity.binding.toolbar.title)
    }

    @Test
    fun switchedOffAppStaysOffAndIsLeftOutOfTheTunnel() {
        // The stored server points at the local tunnel's port, read back from it; use closes the
        // tunnel when the block ends.
        TunnelServer(0).use { server ->
            addServers(Server(1, "DE", "Berlin", "127.0.0.1", server.port))
            // commit writes synchronously, so the enabled flag is stored before the activity
            // starts.
            AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_ENABLED, true).commit()
            val activity = launchWithApps()
            activity.findViewById<View>(R.id.connect).performClick()
            waitFor { VpnStatus.isConnected() }
            // Chat is switched off while the connection is up.
            showApps(activity).getChildAt(1).performClick()
            activity.onBackPressed()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(ConnectionStatus.LEVEL_DISCONNECTED, VpnStatus.lastLevel)

            // Reopening the screen shows that the choice was kept.
            assertEquals("2 of 3", text(activity.also { showApps(it) }, R.id.sActiveApps))
            activity.onBackPressed()
            idle()
            activity.findViewById<View>(R.id.connect).performClick()
            waitFor { VpnStatus.isConnected() }
            // The list holds only Chat, so the first connection, made with every app on, left no
            // package out.
            assertEquals(listOf("org.example.chat"), TunnelBuilder.disallowed)
        }
    }
}
