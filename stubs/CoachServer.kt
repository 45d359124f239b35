// Stand-in for the Coach Sir coach server, which can't be had here: okhttp's MockWebServer on this
// machine, serving the API that CoachApi calls and the WhatsApp webhook that links a pairing code.
package com.norrevik.companion.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Codes expire [codeTtlMillis] after they are issued unless WhatsApp has linked them. */
class CoachServer(private val codeTtlMillis: Long = 600_000) : Dispatcher() {
    private class Entry(val phone: String, val at: Long = System.currentTimeMillis(), var token: String? = null)
    private class Session(val phone: String, val messages: MutableList<JsonObject> = CopyOnWriteArrayList())

    private val entries = ConcurrentHashMap<String, Entry>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val sockets = ConcurrentHashMap<WebSocket, Session>()
    val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on this machine and gives the base URL. */
    fun start(port: Int = 0): String = server.apply { start(port) }.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).jsonObject }
        val field = { key: String -> body!![key]!!.jsonPrimitive.content }
        if (path == "/entry") {
            val code = (100_000..999_999).random().toString()
            entries[code] = Entry(field("phone"))
            return ok(buildJsonObject { put("code", code); put("waLink", "https://wa.me/15550100?text=$code") })
        }
        if (path == "/whatsapp") {
            // What WhatsApp delivers when a user sends the link's text: the sender's number and the text.
            val entry = entries[field("text").trim()]
            if (entry == null || entry.phone.filter(Char::isDigit) != field("from").filter(Char::isDigit)) return status(404)
            entry.token = UUID.randomUUID().toString().also { sessions[it] = Session(entry.phone) }
            return ok()
        }
        if (path.startsWith("/entry/")) {
            val entry = entries[path.removePrefix("/entry/")] ?: return status(404)
            if (entry.token == null && System.currentTimeMillis() - entry.at >= codeTtlMillis) return status(410)
            return ok(buildJsonObject { entry.token?.let { put("phone", entry.phone); put("token", it) } })
        }
        val session = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return status(401)
        return when (path) {
            "/me" -> ok(buildJsonObject {
                put("phone", session.phone)
                put("messages", JsonArray(session.messages))
            })
            "/messages" -> ok().also { answer(session, field("text")) }
            "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    sockets[webSocket] = session
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    sockets.remove(webSocket)
                    webSocket.close(1000, null)
                }
            })
            else -> status(404)
        }
    }

    /** Keeps the user's message, acks it, types for a moment and replies with a text made from it. */
    private fun answer(session: Session, text: String) {
        session.messages += message("user", text)
        val reply = message("coach", "Noted: ${text.trim()}. Keep going!")
        thread {
            push(session, """{"type":"ack","text":${Json.encodeToString(text)}}""")
            push(session, """{"type":"typing","typing":true}""")
            Thread.sleep(300)
            session.messages += reply
            push(session, JsonObject(reply + ("type" to JsonPrimitive("message"))).toString())
        }
    }

    private fun push(session: Session, text: String) =
        sockets.filterValues { it === session }.keys.forEach { it.send(text) }

    private fun message(role: String, text: String) = buildJsonObject {
        put("role", role); put("text", text); put("at", System.currentTimeMillis())
    }

    private fun ok(json: JsonObject = JsonObject(emptyMap())) = MockResponse().setBody(json.toString())

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
