// STAND-IN for the products API (a remote workflow endpoint): a local HTTP server that answers the
// POST NetworkProductFetcher sends ({"machine_id": code}) with {"status":"ok","results":[...]} read
// from a data file (stubs/servers/data/products.json), each product's image pointing at
// /images/<slot>.png, which this server draws itself (one solid colour per slot).
package com.ixvivo.standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class ProductsApiStandIn(private val dataFile: File = File(DEFAULT_DATA), port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val requests = CopyOnWriteArrayList<String>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val url: String get() = "$baseUrl/products"

    init {
        server.createContext("/products") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests.add(body)
            val machineId = runCatching { JSONObject(body).getString("machine_id") }.getOrNull()
            val (code, reply) = if (ex.requestMethod != "POST" || machineId == null) {
                400 to JSONObject().put("status", "error").put("message", "POST {\"machine_id\": ...} expected")
            } else {
                val results = JSONArray(dataFile.readText())
                for (i in 0 until results.length()) {
                    val p = results.getJSONObject(i)
                    p.put("machine_id", machineId)
                    if (!p.has("product_image_url")) p.put("product_image_url", "$baseUrl/images/${p.getInt("slot")}.png")
                    if (!p.has("timestamp")) p.put("timestamp", "2026-01-01T00:00:00Z")
                }
                200 to JSONObject().put("status", "ok").put("results", results)
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.createContext("/images/") { ex ->
            val slot = ex.requestURI.path.substringAfterLast('/').substringBefore('.').toIntOrNull() ?: 0
            val bytes = image(slot)
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun image(slot: Int): ByteArray {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((slot * 0.13f) % 1f, 0.55f, 0.85f)
        g.fillRect(0, 0, 256, 256)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    override fun close() = server.stop(0)

    companion object {
        val DEFAULT_DATA: String = System.getProperty("standin.products", "../stubs/servers/data/products.json")
    }
}
