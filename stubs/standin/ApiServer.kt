package standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the app's API server, which cannot be had here: it serves GET /servers from the
 * JSON file it is given, read at each request. Usage: ApiServer <data file> <port>
 */
class ApiServer(private val dataFile: File, port: Int) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/servers") { exchange ->
            val body = dataFile.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            ApiServer(File(args[0]), args[1].toInt())
        }
    }
}
