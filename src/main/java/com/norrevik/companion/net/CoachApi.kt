/*
 * Calls the coach server over HTTP and runs its chat socket. Every request goes through request(),
 * which joins the stored base URL to the path and adds the bearer token once one is saved. Pairing
 * starts with startPairing. pollPairing saves the token when the server's answer has one, and
 * later calls authenticate with that token. call() runs the blocking OkHttp work on the IO
 * dispatcher and turns non-2xx replies into ApiException. ChatSocket turns WebSocket callbacks
 * into a Flow of ChatEvent and reconnects until the server answers 401.
 */
package com.norrevik.companion.net

import android.content.Context
import com.norrevik.companion.BuildConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException

/**
 * The coach server's HTTP API and chat socket. The session token that linking gives is kept in
 * the "coach" preferences, which also hold "base_url" when the app is pointed at another server.
 */
class CoachApi(context: Context) {
    /**
     * at is optional, so an entry without it decodes with at = null.
     */
    @Serializable
    data class Message(val role: String, val text: String, val at: Long? = null)

    @Serializable
    data class Pairing(val code: String, val waLink: String)

    @Serializable
    data class Conversation(val phone: String, val messages: List<Message> = emptyList())

    /**
     * Both fields default to null, so an answer without them decodes to a Link with no token.
     * pollPairing then stores nothing and returns null.
     */
    @Serializable
    private class Link(val phone: String? = null, val token: String? = null)

    /** The server answered with a non-2xx HTTP [code]. */
    class ApiException(val code: Int) : IOException("HTTP $code")

    private val prefs = context.getSharedPreferences("coach", Context.MODE_PRIVATE)
    private val http = OkHttpClient()
    /**
     * Unknown keys are skipped, so extra fields in a server answer do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * This is read from preferences on every use. A token saved by pollPairing, or removed by
     * signOut, applies to the next request without rebuilding anything.
     */
    private val token get() = prefs.getString("token", null)

    val isPaired: Boolean get() = token != null

    suspend fun startPairing(phone: String): Pairing =
        json.decodeFromString(call("entry", "phone" to phone))

    /** The linked phone number, or null while the code is not linked yet. */
    suspend fun pollPairing(code: String): String? {
        // A non-2xx status throws ApiException from call before any decoding, so the caller gets
        // the HTTP code (for example 404 or 410) rather than a parse error.
        val link = json.decodeFromString<Link>(call("entry/$code"))
        // The token is saved before the phone is returned. isPaired is therefore already true when
        // a caller sees a non-null result. apply() updates the in-memory preferences at once.
        link.token?.let { prefs.edit().putString("token", it).apply() }
        return link.phone
    }

    /**
     * Only the token is removed; base_url and everything else in "coach" stay.
     */
    fun signOut() = prefs.edit().remove("token").apply()

    suspend fun me(): Conversation = json.decodeFromString(call("me"))

    suspend fun send(text: String) {
        // The answer body is thrown away. Only a failure matters here, and it arrives as an
        // exception.
        call("messages", "text" to text)
    }

    fun chatSocket() = ChatSocket()

    private fun request(path: String) = Request.Builder()
        .url(prefs.getString("base_url", BuildConfig.COACH_BASE_URL)!!.trimEnd('/') + "/" + path)
        .apply { token?.let { header("Authorization", "Bearer $it") } }

    /** GETs [path], or POSTs [fields] to it as a JSON object when there are any. */
    private suspend fun call(path: String, vararg fields: Pair<String, String>): String = withContext(Dispatchers.IO) {
        val req = request(path)
        // When fields are given, the request becomes a POST. With no fields it stays a GET. For
        // example, call("entry", "phone" to "+1 555") posts {"phone":"+1 555"}, while call("me")
        // is a GET. Every value is sent as a JSON string.
        if (fields.isNotEmpty()) {
            val body = JsonObject(fields.associate { (k, v) -> k to JsonPrimitive(v) }).toString()
            req.post(body.toRequestBody("application/json".toMediaType()))
        }
        // execute() blocks the thread, which is why this runs on Dispatchers.IO. use closes the
        // response on every path, including when ApiException is thrown.
        http.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code)
            r.body!!.string()
        }
    }

    inner class ChatSocket {
        /** Connects, and again 3 s after each drop, until the server refuses the session. */
        fun events(): Flow<ChatEvent> = channelFlow {
            while (true) {
                // Whichever callback completes this first decides what happens. A later complete
                // call returns false and changes nothing, for example when onFailure follows
                // onClosing.
                val refused = CompletableDeferred<Boolean>()
                val socket = http.newWebSocket(request("ws").build(), object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The callbacks run on OkHttp's threads, so they use trySend, which does
                        // not suspend.
                        trySend(ChatEvent.Connected)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Messages whose "type" is not listed are dropped without sending an
                        // event.
                        val o = json.parseToJsonElement(text).jsonObject
                        val s = { key: String -> o[key]!!.jsonPrimitive.content }
                        when (s("type")) {
                            "ack" -> trySend(ChatEvent.UserMessageAck(s("text")))
                            "typing" -> trySend(ChatEvent.Typing(o["typing"]!!.jsonPrimitive.boolean))
                            "message" -> trySend(ChatEvent.Message(s("role"), s("text")))
                        }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answers the server's close with the normal code 1000, then handles it as
                        // an ordinary drop, not a refusal.
                        webSocket.close(1000, null)
                        refused.complete(false)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // Only a failed handshake that got HTTP 401 counts as a refusal. A network
                        // failure has no response, gives false and leads to a reconnect.
                        refused.complete(response?.code == 401)
                    }
                })
                // The finally block cancels the socket even when the collector stops the flow
                // during await, so no socket outlives its loop.
                val unauthorized = try { refused.await() } finally { socket.cancel() }
                // After Unauthorized the flow ends, and the socket is never reopened.
                if (unauthorized) return@channelFlow send(ChatEvent.Unauthorized)
                send(ChatEvent.Disconnected)
                // Each drop emits Disconnected and waits 3000 ms before the next connect. A server
                // that keeps closing the socket is therefore tried about every 3 s.
                delay(3000)
            }
        }
    }
}
