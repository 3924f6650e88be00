package standin

import java.io.Closeable
import java.io.IOException
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Stand-in for a VPN server, which cannot be had here: a TCP server on this machine that speaks
 * TunnelEngine's line protocol. Client "HELLO"; server "OK", or "AUTH" when it was given a login,
 * then client "LOGIN <user> <password>" and server "OK" or "FAIL". Then the server sends data and
 * answers each of the client's "PING <n>" with more. Usage: TunnelServer <port> [<user> <password>]
 */
class TunnelServer(port: Int, private val login: Pair<String, String>? = null) : Closeable {

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    val port: Int
        get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        try {
            val input = client.getInputStream().bufferedReader()
            val output = PrintWriter(client.getOutputStream(), true)
            if (input.readLine() != "HELLO") return
            if (login != null) {
                output.println("AUTH")
                if (input.readLine() != "LOGIN ${login.first} ${login.second}") {
                    output.println("FAIL")
                    return
                }
            }
            output.println("OK")
            do {
                output.println("DATA " + "x".repeat(1000))
            } while (input.readLine()?.startsWith("PING") == true)
        } catch (e: IOException) {
            // the client went
        }
    }

    override fun close() = server.close()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            TunnelServer(args[0].toInt(), if (args.size > 2) args[1] to args[2] else null)
            Thread.currentThread().join()
        }
    }
}
