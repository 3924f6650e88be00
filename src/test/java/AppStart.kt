import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import org.junit.Test
import standin.ApiServer
import standin.TunnelServer
import utils.AppPrefs
import java.io.File

/**
 * Starts the app as its host does here: the API stand-in serves stubs/servers.json on the
 * app's built-in address, a VPN server stand-in answers for each server, and MainActivity
 * starts under Robolectric. Prints what the home screen shows. Run by the README's start command.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val servers = listOf(11940, 11941, 11942).map { TunnelServer(it) }
        ApiServer(File("stubs/servers.json"), 8089).use {
            AppPrefs.getPrefs().edit().remove(AppPrefs.KEY_API_URL).commit()
            val activity = launch()
            val toolbar = activity.binding.toolbar
            val drawer = activity.binding.navigation.menu
            println("Toolbar: " + toolbar.title + " | menu: " +
                (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }.filter { it.isVisible }.joinToString { it.title!! })
            println("Drawer: " + (0 until drawer.size()).map { drawer.getItem(it) }.filter { it.isVisible }.joinToString { it.title!! })
            println("Home: " + listOf(R.id.locationTitle, R.id.tvLog, R.id.connect).joinToString(" | ") { text(activity, it) })
        }
        servers.forEach { it.close() }
    }
}
