// Stand-in for the game server behind https://api-gtw.example, which can't be had here: a small
// HTTP server on 127.0.0.1 for one product, answering the requests the SDK builds and checking their signs.
package gameserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GameServer(private val productCode: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    val questEvents = CopyOnWriteArrayList<JSONObject>()
    /** Orders by quick order number. */
    val orders = ConcurrentHashMap<String, JSONObject>()
    val uploads = CopyOnWriteArrayList<JSONObject>()
    val verifyErrors = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = try {
                answer(exchange)
            } catch (e: Exception) {
                400 to failure(400, e.toString())
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun success(data: Any?) = 200 to JSONObject().put("success", true).put("data", data)

    private fun failure(id: Int, message: String) =
        JSONObject().put("success", false).put("error", JSONObject().put("id", id).put("message", message))

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val badSign = 200 to failure(1002, "bad sign")
        if (exchange.requestMethod == "GET" && path.startsWith("/account/v1/public/games/popup/")) {
            val (userId, ts, _, sign) = path.removePrefix("/account/v1/public/games/popup/").split("/")
            if (sign != md5("userId=$userId&ts=$ts&$productCode")) return badSign
            return success("https://api-gtw.example/h5/popup?${exchange.requestURI.rawQuery ?: ""}")
        }
        if (exchange.requestMethod != "POST") return 404 to failure(404, "unknown request")
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val ts = body.getLong("ts")
        if (path == "/quest/v1/public/quest/event") {
            val uid = body.getJSONObject("userData").getLong("uid")
            val event = body.getJSONObject("eventData").getString("name")
            if (body.getString("sign") != md5("eventCode=$event&ts=$ts&uid=$uid&$productCode")) return badSign
            questEvents.add(body)
            return success(null)
        }
        if (!path.startsWith("/pay/v1/public/orders")) return 404 to failure(404, "unknown request")
        if (body.getString("sign") != md5("userId=${body.getString("uid")}&ts=$ts&$productCode")) return badSign
        when (path.removePrefix("/pay/v1/public/orders")) {
            "" -> {
                val qkOrderNo = "QK${orders.size + 1}"
                orders[qkOrderNo] = body
                return success(JSONObject().put("qkOrderNo", qkOrderNo))
            }
            "/verify" -> {
                val order = orders[body.optString("qkOrderNo")]
                if (order?.getString("goodsId") != body.getString("productId")) return 200 to failure(1001, "no such order")
                return success(null)
            }
            "/upload" -> uploads.add(body)
            "/verify-error" -> verifyErrors.add(body)
            else -> return 404 to failure(404, "unknown request")
        }
        return success(null)
    }
}
