// Stand-in for the theme catalogue server: serves the files of a folder over HTTP on 127.0.0.1,
// any free port. "{base}" in a served .json file becomes this server's address, so that the
// catalogue's thumbnail links point back at it.
package catalog

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class CatalogServer(folder: File) {
    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            var body = if (file.isFile) file.readBytes() else null
            if (body != null && file.name.endsWith(".json"))
                body = String(body).replace("{base}", url).toByteArray()
            // A length of -1 tells HttpServer no body follows, matching the 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
