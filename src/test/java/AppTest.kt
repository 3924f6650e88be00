import android.app.Activity
import android.app.Application
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.ovpn.data.models.Server
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import core.VpnStatus
import org.robolectric.RuntimeEnvironment
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.db.AppDB
import com.brilelin.ovpn.helpers.AdsManager
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import fragments.ServersFragment
import com.brilelin.ovpn.services.VPNService
import core.ConnectionStatus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import utils.AppPrefs
import utils.PremiumManager
import kotlin.concurrent.thread

/**
 * Runs the app under Robolectric as Android would: the VPN consent is given, and VPNService is
 * bound and started when the app asks. State the app keeps in objects is reset before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var vpn: ServiceController<VPNService>
    val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun startHost() {
        VpnStatus.stateListeners.clear()
        VpnStatus.byteCountListeners.clear()
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_DISCONNECTED)
        PremiumManager.getInstance().isPremium = false
        AdsManager.get().apply { interstitialAd = null; javaClass.getDeclaredField("lastShown").apply { isAccessible = true }.setLong(this, 0) }
        db { it.clearAllTables() }
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_FIRST_RUN, false).putString(AppPrefs.KEY_API_URL, "http://127.0.0.1:1/").commit()
        ShadowVpnService.setPrepareResult(null)
        vpn = Robolectric.buildService(VPNService::class.java).create()
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VPNService::class.java), vpn.get().onBind(Intent()))
    }

    @After
    fun stopHost() {
        activities.forEach { it.pause().stop().destroy() }
        vpn.get().stopVpn()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { activities.add(it) }.setup().get().also { idle() }

    /** Runs what is due on the main thread, and hands the app's start requests to VPNService. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            if (started.component?.className == VPNService::class.java.name) vpn.withIntent(started).startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun MainActivity.open(item: Int) {
        onNavigationItemSelected(binding.navigation.menu.findItem(item))
        idle()
    }

    /** Opens the servers list and waits until it holds the given number of rows. */
    fun showServers(activity: MainActivity, count: Int): RecyclerView {
        activity.open(R.id.nav_servers)
        val list = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ServersFragment).binding.root
        waitFor { list.adapter!!.itemCount == count }
        return list.laidOut()
    }

    /** Lays a list out on a screen-sized area, so that its rows exist. */
    fun RecyclerView.laidOut() = apply {
        measure(0, 0)
        layout(0, 0, 1000, 2000)
    }

    /** Runs a query off the main thread, where Room allows it. */
    fun <T> db(query: (AppDB) -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { query(AppDB.getInstance(app)) } }.join()
        return result!!.getOrThrow()
    }

    fun addServers(vararg servers: Server) = db { it.serverDao().insertAll(servers.toList()) }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** Waits for work on other threads (sockets, the database) until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
