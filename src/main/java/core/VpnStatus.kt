package core

import android.content.Intent
import core.VpnStatus

/** The VPN's state and traffic, and the listeners that follow them. */
object VpnStatus {

    interface StateListener {
        fun onStateChanged(state: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus, activityIntent: Intent?)

        fun onRetry(retryCount: Int)
    }

    interface ByteCountListener {
        fun updateByteCount(down: Long, up: Long, downDiff: Long, upDiff: Long)
    }

    class Datapoint(val inBytes: Long, val outBytes: Long)

    class LastDiff(val current: Datapoint, val previous: Datapoint)

    /** The last two byte counts of the session. */
    class TrafficHistory {
        private var current = Datapoint(0, 0)
        private var previous = Datapoint(0, 0)

        fun add(inBytes: Long, outBytes: Long): LastDiff {
            previous = current
            current = Datapoint(inBytes, outBytes)
            return LastDiff(current, previous)
        }

        /** The current count against the given one, or against the one before it. */
        fun getLastDiff(since: Datapoint?) = LastDiff(current, since ?: previous)
    }

    // The screens lock the class too while they change the listener lists.
    private val lock = VpnStatus::class.java
    val stateListeners = mutableListOf<StateListener>()
    val byteCountListeners = mutableListOf<ByteCountListener>()
    var trafficHistory = TrafficHistory()

    @Volatile
    var lastLevel = ConnectionStatus.LEVEL_DISCONNECTED
        private set
    private var lastState: String? = null
    private var lastMessage: String? = null

    @Volatile
    var lastResId = 0
        private set

    /** Adds the listener and tells it the current state. */
    fun register(listener: StateListener) {
        synchronized(lock) { if (!stateListeners.contains(listener)) stateListeners.add(listener) }
        listener.onStateChanged(lastState, lastMessage, lastResId, lastLevel, null)
    }

    fun updateStateString(state: String, message: String, resId: Int, level: ConnectionStatus) {
        val listeners = synchronized(lock) {
            lastState = state
            lastMessage = message
            lastResId = resId
            lastLevel = level
            if (level == ConnectionStatus.LEVEL_CONNECTING) trafficHistory = TrafficHistory()
            stateListeners.toList()
        }
        listeners.forEach { it.onStateChanged(state, message, resId, level, null) }
    }

    fun updateRetry(retryCount: Int) {
        synchronized(lock) { stateListeners.toList() }.forEach { it.onRetry(retryCount) }
    }

    fun updateByteCount(inBytes: Long, outBytes: Long) {
        val (diff, listeners) = synchronized(lock) { trafficHistory.add(inBytes, outBytes) to byteCountListeners.toList() }
        listeners.forEach {
            it.updateByteCount(inBytes, outBytes, inBytes - diff.previous.inBytes, outBytes - diff.previous.outBytes)
        }
    }

    fun isConnected() = lastLevel == ConnectionStatus.LEVEL_CONNECTED

    /** A connection is up or on its way. */
    fun isVpnActive() = lastLevel == ConnectionStatus.LEVEL_CONNECTED || lastLevel == ConnectionStatus.LEVEL_CONNECTING
}
