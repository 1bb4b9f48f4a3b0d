// Stand-in for the two servers the app calls, Firebase Storage and the categories Cloud Function,
// on 127.0.0.1 over a data folder: ".../o/<url-encoded object name>" answers the file of that name
// in the folder, "/categories" answers the folder's categories.json with each iconUrl (an object
// name there) made a url of this server; anything missing is 404.
package com.renbelix.wallpapers.stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class StorageServer(private val root: File) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** Where objects are named, as Const.base_file_url names them without the folder. */
    private val objects: String
        get() = "$url/v0/b/local/o/"

    /** The value of the setting base_file_url for this server. */
    val baseFileUrl: String
        get() = objects + "wallpapers"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val body = when {
            path == "/categories" -> categories()
            path.contains("/o/") -> read(URLDecoder.decode(path.substringAfter("/o/"), "UTF-8"))
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
        exchange.close()
    }

    private fun read(name: String): ByteArray? = File(root, name).takeIf { it.isFile }?.readBytes()

    private fun categories(): ByteArray? {
        val categories = JsonParser.parseString(String(read("categories.json") ?: return null)).asJsonArray
        for (category in categories) {
            val icon = category.asJsonObject["iconUrl"].asString
            category.asJsonObject.addProperty("iconUrl", objects + URLEncoder.encode(icon, "UTF-8") + "?alt=media")
        }
        return categories.toString().toByteArray()
    }
}
