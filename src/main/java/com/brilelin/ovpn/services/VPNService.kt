/*
 * Each connection attempt runs on its own thread, and a session counter tells that thread whether
 * it is still wanted. stopVpn and start both raise the counter, so an older attempt's loop and
 * final cleanup see a newer number and stand down. The engine calls back into credentials,
 * onConnected and onBytes. The timer, the foreground notification and the post-connect steps run
 * on a main-looper handler, and app screens reach the service through LocalBinder.
 */
package com.brilelin.ovpn.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.db.AppDB
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import common.TimeLeft
import core.ConnectionStatus
import core.VpnCallbacks
import core.VpnProfile
import core.VpnStatus
import standin.TunnelEngine
import strings.EncryptedStrings
import utils.AppPrefs
import utils.AppSettings
import utils.NotificationUtils
import utils.PremiumManager
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

/**
 * The VPN. It starts from the home screen's request and from a launcher shortcut's, takes the
 * chosen server from the database and opens the tunnel to it: an unreachable server is tried
 * again, a server that wants a login makes it ask the screen. It runs in the foreground with a
 * status notification and reports each state and the traffic through VpnStatus. For the
 * free tier it counts the session's time down and disconnects at zero.
 */
class VPNService : VpnService(), TunnelEngine.Callback {

    interface TimerListener {
        fun updateTimeLeft(stats: TimeLeft)
    }

    inner class LocalBinder : Binder() {
        val service: VPNService
            get() = this@VPNService
    }

    /**
     * A null timerListener or notificationInfo is skipped; without passwordPrompt, credentials()
     * returns null at once.
     */
    var timerListener: TimerListener? = null
    var passwordPrompt: VpnCallbacks.PasswordPrompt? = null
    var notificationInfo: VpnCallbacks.NotificationInfo? = null

    @Volatile
    var isConnecting = false

    /**
     * Set by the worker thread after the lookup and cleared by stopVpn.
     */
    @Volatile
    var currentServer: Server? = null

    /**
     * Empty when no server is set; it then names both the VPN session and the login prompt's
     * profile.
     */
    private val serverName: String
        get() = currentServer?.getLocationName(this).orEmpty()

    /** Each start begins a new session; a stop ends the current one. */
    @Volatile
    private var session = 0

    @Volatile
    private var engine: TunnelEngine? = null

    /**
     * The pending login answer. stopVpn completes it with null so that a waiting credentials()
     * call returns.
     */
    @Volatile
    private var login: CompletableFuture<Pair<String, String>?>? = null
    private var tunnel: ParcelFileDescriptor? = null
    private val handler = Handler(Looper.getMainLooper())
    private var timeLeft = TimeLeft(0, 0)

    /**
     * Runs once a second on the main handler. With FREE_TIME of 1,800,000 ms, the session ends
     * after 1800 ticks unless addTime extends it. At zero or below it calls stopVpn, which also
     * removes this callback.
     */
    private val tick = object : Runnable {
        override fun run() {
            timeLeft = TimeLeft(timeLeft.remaining - 1000L, timeLeft.total)
            timerListener?.updateTimeLeft(timeLeft)
            if (timeLeft.remaining <= 0L) stopVpn() else handler.postDelayed(this, 1000L)
        }
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets the VpnService binder; any other bind gets
     * LocalBinder for direct calls.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else LocalBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The home screen names its request with hidden strings, a launcher shortcut in plain text.
        val action = intent?.action
        if (action == EncryptedStrings.decode(-44943469891645L) || action == "start_vpn") {
            // The hidden-name extra wins. Without it the plain "selected_server_id" extra is read,
            // and without both AUTO_ID leads to the first stored server.
            start(intent.getIntExtra(EncryptedStrings.decode(-44986419564605L), intent.getIntExtra("selected_server_id", Server.AUTO_ID)))
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY
    }

    private fun start(serverId: Int) {
        // Ends any running attempt first; its thread then sees the raised session and skips its
        // cleanup.
        stopVpn()
        // current is this attempt's number, and every later check compares it with session.
        val current = ++session
        isConnecting = true
        startForeground(NOTIFICATION_ID, notification(R.string.connecting))
        VpnStatus.updateStateString("CONNECTING", "", R.string.connecting, ConnectionStatus.LEVEL_CONNECTING)
        thread {
            val dao = AppDB.getInstance(this).serverDao()
            // Server.auto() stands for no choice: the first stored server is taken then.
            val server = dao.getById(serverId) ?: dao.getAll().firstOrNull()
            currentServer = server
            var retries = 0
            var result = TunnelEngine.Result.CANCELLED
            // With no stored servers, server is null, the loop is skipped and the cleanup below
            // just stops the VPN.
            while (server != null && current == session) {
                // Stored before run so that a stopVpn arriving at any moment can stop this engine.
                val engine = TunnelEngine(server.host, server.port).also { this.engine = it }
                // Checked again because stopVpn may have come between the loop test and here.
                result = if (current == session) engine.run(this) else TunnelEngine.Result.CANCELLED
                // Only an unreachable server is retried. With getMaxRetries() of 3 the engine runs
                // up to 4 times, a second apart, and VpnStatus sees retries 1, 2 and 3.
                if (result != TunnelEngine.Result.UNREACHABLE || retries == AppPrefs.getMaxRetries() || current != session) break
                VpnStatus.updateRetry(++retries)
                Thread.sleep(RETRY_DELAY)
            }
            // Whenever the engine returns and this is still the current session, the service
            // stops.
            handler.post {
                if (current == session) {
                    stopVpn()
                    // Reported after stopVpn, which sets DISCONNECTED; in the other order the
                    // failure would be overwritten.
                    if (result == TunnelEngine.Result.AUTH_FAILED) {
                        VpnStatus.updateStateString("AUTH_FAILED", "", R.string.auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED)
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the user answers or stopVpn completes the future with null.
     */
    override fun credentials(): Pair<String, String>? {
        val prompt = passwordPrompt ?: return null
        val answer = CompletableFuture<Pair<String, String>?>()
        login = answer
        VpnStatus.updateStateString("AUTH", "", R.string.connecting, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
        prompt.promptCredentials(VpnProfile(serverName), object : VpnCallbacks.CredentialsCallback {
            override fun onCredentials(username: String, password: String) {
                answer.complete(username to password)
            }
        })
        return answer.get()
    }

    override fun onConnected() {
        // The tunnel gets one fixed address with a 24-bit prefix, and the zero-length route sends
        // all IPv4 traffic through it.
        val builder = Builder().setSession(serverName)
            .addAddress(InetAddress.getByName("10.8.0.2"), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Apps switched off in the allowed-apps list stay outside the tunnel.
        for (packageName in AppSettings.disabledPackages()) {
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                // uninstalled since
            }
        }
        // A RuntimeException from establish() leaves tunnel null.
        tunnel = try {
            builder.establish()
        } catch (e: RuntimeException) {
            null
        }
        isConnecting = false
        VpnStatus.updateStateString("CONNECTED", "", R.string.connected, ConnectionStatus.LEVEL_CONNECTED)
        // Runs on the main looper, the same thread the tick runs on.
        handler.post {
            startForeground(NOTIFICATION_ID, notification(R.string.connected))
            notificationInfo?.onStatusUpdate()
            if (!PremiumManager.getInstance().isPremium) {
                // A free session starts at 30 minutes, and the first tick comes a second later.
                timeLeft = TimeLeft(FREE_TIME, FREE_TIME)
                handler.postDelayed(tick, 1000L)
            }
        }
    }

    override fun onBytes(inBytes: Long, outBytes: Long) {
        VpnStatus.updateByteCount(inBytes, outBytes)
    }

    /** Gives the running free session more time. */
    fun addTime() {
        // Adds FREE_TIME to both values: with 5 of 30 minutes left, the timer shows 35 of 60.
        timeLeft = TimeLeft(timeLeft.remaining + FREE_TIME, timeLeft.total + FREE_TIME)
        timerListener?.updateTimeLeft(timeLeft)
    }

    /**
     * Raising session first makes a running attempt stand down. Answering a pending login with
     * null frees a blocked credentials() call.
     */
    fun stopVpn() {
        session++
        engine?.stop()
        login?.complete(null)
        handler.removeCallbacks(tick)
        tunnel?.close()
        tunnel = null
        isConnecting = false
        currentServer = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        // DISCONNECTED is reported only once, so repeated stops send no repeat state.
        if (VpnStatus.lastLevel != ConnectionStatus.LEVEL_DISCONNECTED) {
            VpnStatus.updateStateString("NOPROCESS", "", R.string.not_connected, ConnectionStatus.LEVEL_DISCONNECTED)
        }
    }

    fun disconnect() = stopVpn()

    /**
     * An ongoing notification on the channel that App creates; a tap opens MainActivity.
     */
    private fun notification(textRes: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_shield_on)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textRes))
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), NotificationUtils.pendingIntentFlags)
            )
            .build()

    companion object {
        const val NOTIFICATION_ID = 1
        const val CHANNEL = "vpn_status"
        const val RETRY_DELAY = 1000L
        // 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
        const val FREE_TIME = 30 * 60 * 1000L
    }
}
