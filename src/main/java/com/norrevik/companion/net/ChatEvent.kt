package com.norrevik.companion.net

/** What the live chat socket reports, in the order it happens. */
sealed interface ChatEvent {
    data object Connected : ChatEvent
    data object Disconnected : ChatEvent
    /** The server refused the session; the socket does not connect again. */
    data object Unauthorized : ChatEvent
    data class Typing(val typing: Boolean) : ChatEvent
    data class UserMessageAck(val text: String) : ChatEvent
    data class Message(val role: String, val text: String) : ChatEvent
}
