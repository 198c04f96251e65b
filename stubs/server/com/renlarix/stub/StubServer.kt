// Stand-in for the RenlaRix server (ads, images, identifiers) on 127.0.0.1, for the tests and the example.
package com.renlarix.stub

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * Answers loopback requests on an ephemeral port, logging path and query: /native returns
 * ads[placement_id] or 404, /image a blank w-by-h PNG, /id idStatus with a query-hashed id.
 */
class StubServer {
    val ads = mutableMapOf<String, String>()
    val requests = CopyOnWriteArrayList<String>()
    var idStatus = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            requests += exchange.requestURI.path + "?" + query
            val params = query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val (status, body) = when (exchange.requestURI.path) {
                "/native" -> ads[params["placement_id"]]?.let { 200 to it.toByteArray() } ?: (404 to ByteArray(0))
                "/image" -> 200 to png(params.getValue("w").toInt(), params.getValue("h").toInt())
                "/id" -> idStatus to "id-${query.hashCode().toUInt()}".toByteArray()
                else -> 200 to ByteArray(0)
            }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun count(path: String) = requests.count { it.startsWith("$path?") }

    fun stop() = server.stop(0)

    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
}
