package standin

import java.io.IOException
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Stand-in for the VPN engine, whose tunnel protocol and native code cannot be had here. It
 * connects to the server's address over TCP and speaks TunnelServer's line protocol: it logs in
 * when the server asks for it, then keeps the session alive and counts the bytes that go each
 * way until it is stopped or the server goes.
 */
class TunnelEngine(private val host: String, private val port: Int) {

    enum class Result { UNREACHABLE, AUTH_FAILED, CANCELLED, CLOSED }

    interface Callback {
        /** Blocks until the user answers; null when there is no answer. */
        fun credentials(): Pair<String, String>?

        fun onConnected()

        fun onBytes(inBytes: Long, outBytes: Long)
    }

    @Volatile
    private var stopped = false
    private val socket = Socket()

    /** Runs the session on the calling thread and tells how it ended. */
    fun run(callback: Callback): Result {
        try {
            socket.connect(InetSocketAddress(host, port), 3000)
        } catch (e: IOException) {
            return if (stopped) Result.CANCELLED else Result.UNREACHABLE
        }
        return socket.use {
            try {
                val input = socket.getInputStream().bufferedReader()
                val output = PrintWriter(socket.getOutputStream(), true)
                var inBytes = 0L
                var outBytes = 0L
                fun send(line: String) {
                    output.println(line)
                    outBytes += line.length + 1
                }
                fun receive(): String? = input.readLine()?.also { inBytes += it.length + 1 }

                send("HELLO")
                var answer = receive()
                if (answer == "AUTH") {
                    val (user, password) = callback.credentials() ?: return Result.CANCELLED
                    send("LOGIN $user $password")
                    answer = receive()
                }
                if (answer == "FAIL") return Result.AUTH_FAILED
                if (answer != "OK") return Result.CLOSED
                callback.onConnected()
                var ping = 0
                while (!stopped && receive() != null) {
                    callback.onBytes(inBytes, outBytes)
                    Thread.sleep(INTERVAL)
                    send("PING " + ping++)
                }
                Result.CLOSED
            } catch (e: IOException) {
                Result.CLOSED
            }
        }
    }

    fun stop() {
        stopped = true
        socket.close()
    }

    companion object {
        const val INTERVAL = 500L
    }
}
