import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import core.ConnectionStatus
import core.LicenseChecker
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

    private fun connectTo(server: TunnelServer?, port: Int = server!!.port) = launchWith(Server(1, "DE", "Frankfurt", "127.0.0.1", port))

    private fun launchWith(server: Server) = run {
        addServers(server)
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_ENABLED, true).putInt(AppPrefs.KEY_SERVER_ID, server.id).commit()
        launch().also { it.findViewById<View>(R.id.connect).performClick(); idle() }
    }

    @Test
    fun connectShowsTrafficAndTimeThenDisconnects() {
        TunnelServer(0).use { server ->
            val activity = connectTo(server)
            waitFor { text(activity, R.id.tvLog) == "Connected" }
            assertEquals("Disconnect", text(activity, R.id.connect))
            val down = text(activity, R.id.data_down)
            waitFor { text(activity, R.id.data_down) != down }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(text(activity, R.id.timeLeft).startsWith("Time left: 00:29:5"))

            activity.findViewById<View>(R.id.connect).performClick()
            waitFor { LicenseChecker.lastLevel == ConnectionStatus.LEVEL_DISCONNECTED }
            assertEquals("Not connected", text(activity, R.id.tvLog))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.timeLeft).visibility)
        }
    }
}
