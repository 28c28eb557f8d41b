// STAND-IN for the inventory sync webhook (a remote workflow endpoint): a local HTTP server that
// takes the POST ShippingCoordinatorImpl sends ({"updates":[{"machine_id","slot","cur_qty"}]}),
// keeps the last quantity per slot, and answers as a webhook would. failNext() makes the next
// call answer 503, as a down endpoint does.
package com.ixvivo.standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class InventoryWebhookStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val bodies = CopyOnWriteArrayList<String>()
    /** slot -> last reported quantity, per machine code. */
    val quantities = ConcurrentHashMap<String, Int>()
    @Volatile private var failNext = false

    val url: String get() = "http://127.0.0.1:${server.address.port}/inventory"

    init {
        server.createContext("/inventory") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            bodies.add(body)
            val (code, reply) = when {
                ex.requestMethod != "POST" -> 405 to JSONObject().put("error", "POST only")
                failNext -> { failNext = false; 503 to null }
                else -> try {
                    val updates: JSONArray = JSONObject(body).getJSONArray("updates")
                    for (i in 0 until updates.length()) {
                        val u = updates.getJSONObject(i)
                        quantities["${u.getString("machine_id")}/${u.getInt("slot")}"] = u.getInt("cur_qty")
                    }
                    200 to JSONObject().put("status", "ok").put("updated", updates.length())
                } catch (e: Exception) {
                    400 to JSONObject().put("error", e.message)
                }
            }
            val bytes = reply?.toString()?.toByteArray() ?: ByteArray(0)
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        server.start()
    }

    fun failNext() { failNext = true }
    override fun close() = server.stop(0)
}
