package com.norrevik.companion.ui

import com.norrevik.companion.net.CoachApi
import com.norrevik.companion.signals.SignalRule

/**
 * Immutable snapshot. Every field has a default, so CoachState() is the unpaired, idle, empty
 * starting state.
 */
data class CoachState(
    val paired: Boolean = false,
    val loading: Boolean = false,
    val phone: String? = null,
    val messages: List<CoachApi.Message> = emptyList(),
    val pairingCode: String? = null,
    val pairingLink: String? = null,
    val error: String? = null,
    // Signals engine
    val engineEnabled: Boolean = false,
    val rules: List<SignalRule> = emptyList(),
    val queuedSignals: Int = 0,
    // Coach Sir is composing a reply (typing indicator).
    val coachTyping: Boolean = false,
    // The coach tab is in the foreground and the Activity is alive.
    val live: Boolean = false,
    // Local ids of optimistically-rendered messages the server hasn't
    // acked yet.
    val pending: Set<String> = emptySet(),
)
