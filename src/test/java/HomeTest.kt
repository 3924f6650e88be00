/*
 * Checks the home screen after a plain launch, starting from the state AppTest resets before each
 * test: the toolbar title, the visible notifications icon, the title of the drawer's Servers item,
 * and the "Not connected" status.
 */
import android.widget.TextView
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun startShowsToolbarDrawerAndNotConnected() {
        val activity = launch()
        assertEquals("VPN Client", activity.binding.toolbar.title)
        assertTrue(activity.binding.toolbar.menu.findItem(R.id.menu_notifications).isVisible)
        assertEquals("Servers", activity.binding.navigation.menu.findItem(R.id.nav_servers).title)
        assertEquals("Not connected", activity.findViewById<TextView>(R.id.tvLog).text)
    }
}
