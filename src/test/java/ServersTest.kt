/*
 * Serves three servers from stubs/servers.json through ApiServer and checks what the app makes of
 * them. It checks the stored rows, the dynamic shortcuts, the servers list, and the home screen's
 * location. launchLoaded points the API address at the server's own port. It waits until all three
 * rows are stored before the server closes. The connecting tests also run a TunnelServer on a
 * fixed port. They check that choosing a server while connected asks first, and that a shortcut
 * connects to its own server.
 */
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutManagerCompat
import app.allowedapps.MainFragment
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.activities.ShortcutToServiceActivity
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import core.ConnectionStatus
import core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ApiServer
import standin.TunnelServer
import utils.AppPrefs
import java.io.File

class ServersTest : AppTest() {

    /**
     * The number of rows in the servers table, read off the main thread.
     */
    private fun stored() = db { it.serverDao().getAll().size }

    /** Starts the app against the API stand-in, which serves the three servers of stubs/servers.json. */
    private fun launchLoaded(): MainActivity = ApiServer(File("stubs/servers.json"), 0).use { api ->
        AppPrefs.getPrefs().edit().putString(AppPrefs.KEY_API_URL, "http://127.0.0.1:${api.port}/").commit()
        // Port 0 lets the system pick a free port, which api.port then reports. The server closes
        // when use ends, so the test waits here until all three rows are stored.
        launch().also { waitFor { stored() == 3 } }
    }

    @Test
    fun startLoadsServersAndPublishesShortcuts() {
        val activity = launchLoaded()
        // Publishes one dynamic shortcut per stored server.
        assertEquals(3, ShortcutManagerCompat.getDynamicShortcuts(app).size)
        val list = showServers(activity, 3)
        assertEquals("Servers", activity.binding.toolbar.title)
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun chosenServerShowsOnHomeAndStaysAfterRestart() {
        var activity = launchLoaded()
        val list = showServers(activity, 3)
        // Position 2 is the third row, which the home screen must then show as "United States"
        // with its subtitle hidden.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertEquals("United States", text(activity, R.id.locationTitle))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.locationSubtitle).visibility)

        // A new MainActivity must read the choice back; the selected server keeps id 3.
        activity = launch()
        waitFor { text(activity, R.id.locationTitle) == "United States" }
        val home = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment
        assertEquals(3, home.selectedServer.id)
    }

    @Test
    fun choosingWhileConnectedAsksToDisconnect() {
        // Port 11940 is the first of the ports AppStart serves, so the connect below has a server
        // that answers.
        TunnelServer(11940).use {
            val activity = launchLoaded()
            AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_ENABLED, true).commit()
            activity.findViewById<View>(R.id.connect).performClick()
            waitFor { VpnStatus.isConnected() }
            val list = showServers(activity, 3)
            // Choosing another row while connected raises a dialog. Its positive button must
            // disconnect and switch home to Netherlands.
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(ConnectionStatus.LEVEL_DISCONNECTED, VpnStatus.lastLevel)
            assertEquals("Netherlands", text(activity, R.id.locationTitle))
        }
    }

    @Test
    fun shortcutConnectsToItsServerThenSaysAlreadyConnected() {
        TunnelServer(11941).use {
            launchLoaded()
            // Shortcut ids follow the server ids, so "server_2" must connect to the server with id
            // 2.
            val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).first { it.id == "server_2" }
            Robolectric.buildActivity(ShortcutToServiceActivity::class.java, shortcut.intent).setup()
            idle()
            waitFor { VpnStatus.isConnected() }
            assertEquals(2, vpn.get().currentServer!!.id)

            // The intent is copied, so the second start gets a fresh intent for the same server.
            // That start must only toast, because that server is already connected.
            Robolectric.buildActivity(ShortcutToServiceActivity::class.java, Intent(shortcut.intent)).setup()
            idle()
            assertEquals("Already connected to this server", ShadowToast.getTextOfLatestToast())
        }
    }
}
