/*
 * Runs real connect attempts against TunnelServer on loopback and checks how MainActivity and
 * VPNService report each outcome. The outcomes are a live session with traffic and a timer, no
 * network, an unreachable port with retries, a login server, and the free session running out.
 * connectTo stores one Frankfurt server with id 1, selects it, launches, and taps connect. Then
 * idle() hands the resulting start request to VPNService. The tests then poll with waitFor,
 * because the session runs on other threads.
 */
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import core.ConnectionStatus
import core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.TunnelServer
import utils.AppPrefs
import java.time.Duration
import android.os.Looper

class VpnTest : AppTest() {

    /**
     * server!! runs only when no port is passed. Tests without a server must pass a port, and they
     * use null.
     */
    private fun connectTo(server: TunnelServer?, port: Int = server!!.port) = launchWith(Server(1, "DE", "Frankfurt", "127.0.0.1", port))

    private fun launchWith(server: Server) = run {
        addServers(server)
        // KEY_SERVER_ID points at the row just added, so the connect uses it.
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_ENABLED, true).putInt(AppPrefs.KEY_SERVER_ID, server.id).commit()
        // The idle() after the click forwards the app's start request to VPNService.
        launch().also { it.findViewById<View>(R.id.connect).performClick(); idle() }
    }

    @Test
    fun connectShowsTrafficAndTimeThenDisconnects() {
        TunnelServer(0).use { server ->
            connectTo(server)
            waitFor { VpnStatus.isConnected() }
            // The activity is recreated while connected, so the new one must rebuild the status,
            // the country ("DE" shows as Germany) and the button label from the running session.
            val activity = activities.last().recreate().get() as android.app.Activity
            idle()
            assertEquals("Connected", text(activity, R.id.tvLog))
            assertEquals("Germany", text(activity, R.id.locationTitle))
            assertEquals("Disconnect", text(activity, R.id.connect))
            val down = text(activity, R.id.data_down)
            // TunnelEngine reports byte counts about every 500 ms, so the download figure changes
            // while connected.
            waitFor { text(activity, R.id.data_down) != down }
            // Moving the main looper's clock by 5 seconds turns a 30-minute free session into
            // 29:55, which gives the "00:29:5" prefix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(text(activity, R.id.timeLeft).startsWith("Time left: 00:29:5"))

            activity.findViewById<View>(R.id.connect).performClick()
            waitFor { VpnStatus.lastLevel == ConnectionStatus.LEVEL_DISCONNECTED }
            assertEquals("Not connected", text(activity, R.id.tvLog))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.timeLeft).visibility)
        }
    }

    @Test
    fun noNetworkStartsNothing() {
        // With no active network, tapping connect must only toast, leaving no current server and
        // the state disconnected.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        connectTo(null, 1)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(vpn.get().currentServer)
        assertEquals(ConnectionStatus.LEVEL_DISCONNECTED, VpnStatus.lastLevel)
    }

    @Test
    fun unreachableServerRetriesThenDisconnects() {
        AppPrefs.getPrefs().edit().putInt(AppPrefs.KEY_MAX_RETRIES, 2).commit()
        // The port is taken from a TunnelServer that closes at once, so nothing is expected to
        // answer there. Each attempt fails until both retries are used.
        val port = TunnelServer(0).use { it.port }
        val activity = connectTo(null, port)
        waitFor { text(activity, R.id.tvLog) == "Retrying 1 of 2" }
        waitFor { text(activity, R.id.tvLog) == "Retrying 2 of 2" }
        waitFor { text(activity, R.id.tvLog) == "Not connected" }
        assertEquals(ConnectionStatus.LEVEL_DISCONNECTED, VpnStatus.lastLevel)
    }

    private fun logIn(activity: android.app.Activity, password: String) {
        // The login dialog appears only after the engine asks for credentials from its own thread,
        // so it is waited for.
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.username)!!.setText("user")
        dialog.findViewById<EditText>(R.id.password)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun loginServerConnectsWithRightLoginAndFailsWithWrongOne() {
        // This server asks for a login and accepts only user/secret. A wrong password ends the
        // attempt with LEVEL_AUTH_FAILED.
        TunnelServer(0, "user" to "secret").use { server ->
            var activity = connectTo(server)
            logIn(activity, "wrong")
            waitFor { VpnStatus.lastLevel == ConnectionStatus.LEVEL_AUTH_FAILED }
            assertEquals("Wrong user name or password", text(activity, R.id.tvLog))

            // Without this reset, getLatestDialog would still return the first dialog, and logIn
            // would fill that one instead of the new one.
            ShadowDialog.reset()
            activity.findViewById<View>(R.id.connect).performClick()
            idle()
            logIn(activity, "secret")
            waitFor { text(activity, R.id.tvLog) == "Connected" }
            // After a successful login the user name is kept in the preferences.
            assertEquals("user", AppPrefs.getPrefs().getString(AppPrefs.KEY_USERNAME, null))
        }
    }

    @Test
    fun freeSessionEndsAtZeroAndMoreTimeExtendsIt() {
        TunnelServer(0).use { server ->
            val activity = connectTo(server)
            waitFor { text(activity, R.id.tvLog) == "Connected" }
            // After "more time" the session outlasts 31 minutes. It must still end 30 minutes
            // later, at 61 minutes, after 30 minutes with no more-time tap.
            activity.findViewById<View>(R.id.moreTime).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
            assertTrue(VpnStatus.isConnected())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
            assertEquals("Not connected", text(activity, R.id.tvLog))
            assertFalse(VpnStatus.isConnected())
        }
    }
}
