// Stand-in for the Notificon push endpoint, which cannot be had here: a small HTTP server on
// 127.0.0.1 that registers players as the app's calls expect. Tests start it on a free port and point
// MyFirebaseService.NOTIFICON_API_URL at its url.
package com.syrolio.tournament.v1

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

class NotificonServer : AutoCloseable {
    /** Registered players by external_id, each the last body that registered it. */
    val players = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/api/v1/players"

    init {
        server.createContext("/api/v1/players", ::handle)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = if (exchange.requestMethod == "POST") {
            register(exchange.requestBody.bufferedReader().use { it.readText() })
        } else {
            405 to error("Method not allowed")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun register(text: String): Pair<Int, JSONObject> {
        val player = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return 400 to error("Invalid JSON body")
        }
        if (player.optString("app_id").isBlank() || player.optString("token").isBlank()) {
            return 400 to error("app_id and token are required")
        }
        val externalId = player.optString("external_id")
        players[externalId] = player
        return 200 to JSONObject().put("success", true).put("external_id", externalId)
    }

    private fun error(message: String) = JSONObject().put("success", false).put("error", message)

    override fun close() = server.stop(0)
}
