package com.norrevik.companion.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrevik.companion.net.ChatEvent
import com.norrevik.companion.net.CoachApi
import com.norrevik.companion.net.CoachApi.Message
import com.norrevik.companion.notify.ChatNotifier
import com.norrevik.companion.notify.Haptics
import com.norrevik.companion.signals.SignalRules
import com.norrevik.companion.signals.SignalStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CoachViewModel(app: Application) : AndroidViewModel(app) {
    private val api = CoachApi(app)
    private val store = SignalStore(app)

    private val _state = MutableStateFlow(
        CoachState(
            paired = api.isPaired,
            engineEnabled = SignalRules.engineEnabled(app),
            rules = SignalRules.load(app),
        ),
    )
    val state: StateFlow<CoachState> = _state.asStateFlow()

    private var pollJob: Job? = null     // pairing-code polling (before link)
    private var chatJob: Job? = null     // message polling fallback (after link)
    private var socketJob: Job? = null   // live WebSocket chat
    private var typingJob: Job? = null   // auto-clears a stuck typing indicator

    init {
        // A stored session resumes chat on creation without pairing again.
        if (api.isPaired) {
            startChatPolling()
            startSocket()
        }
        refreshSignalCount()
    }

    // ---- Pairing ----

    /** Request a pairing code for [phone] and start waiting for the link. */
    fun beginPairing(phone: String) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.startPairing(phone) }
                .onSuccess { pairing ->
                    _state.update { it.copy(loading = false, pairingCode = pairing.code, pairingLink = pairing.waLink) }
                    awaitPairing(pairing.code)
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = friendly(e)) } }
        }
    }

    private fun awaitPairing(code: String) {
        // Requesting a new code replaces any earlier polling loop, so only one code is watched.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // Waits before the first poll, so a freshly issued code is not checked at once.
                delay(2000)
                // Only HTTP 410 ends the loop; any other failure gives null and polling goes on.
                val phone = runCatching { api.pollPairing(code) }.onFailure { e ->
                    if (e is CoachApi.ApiException && e.code == 410) {
                        _state.update { it.copy(pairingCode = null, error = "That code expired. Tap to get a new one.") }
                        return@launch
                    }
                }.getOrNull()
                // Null means the code is not linked yet; a value is the linked phone number.
                if (phone != null) {
                    _state.update { it.copy(paired = true, phone = phone, pairingCode = null) }
                    startChatPolling()
                    startSocket()
                    return@launch
                }
            }
        }
    }

    fun signOut() {
        api.signOut()
        chatJob?.cancel(); pollJob?.cancel(); socketJob?.cancel(); typingJob?.cancel()
        // Resets every field to its default; the engine switch, rules and signal count are reloaded.
        _state.update {
            CoachState(
                paired = false,
                engineEnabled = SignalRules.engineEnabled(getApplication()),
                rules = SignalRules.load(getApplication()),
                queuedSignals = store.peekAll().size,
            )
        }
    }

    // ---- Chat ----

    /** Polling fallback for message history (the socket is primary and authoritative). */
    private fun startChatPolling() {
        chatJob?.cancel()
        chatJob = viewModelScope.launch {
            loadConversation()
            while (isActive) {
                delay(20_000)
                // While the socket is live it pushes everything; poll only when it's down.
                if (!_state.value.live) loadConversation()
            }
        }
    }

    // ---- Live WebSocket ----

    private fun startSocket() {
        socketJob?.cancel()
        socketJob = viewModelScope.launch {
            api.chatSocket().events().collect { event ->
                when (event) {
                    is ChatEvent.Connected -> {
                        // Reloads on every reconnect, so messages missed while offline appear.
                        _state.update { it.copy(live = true) }
                        // Reconcile state in case anything happened while we were offline.
                        loadConversation()
                    }
                    is ChatEvent.Disconnected -> _state.update { it.copy(live = false) }
                    is ChatEvent.Unauthorized -> {
                        // Session genuinely invalid → force a single clean re-pair.
                        _state.update { it.copy(paired = false, live = false) }
                        chatJob?.cancel()
                    }
                    is ChatEvent.Typing -> {
                        _state.update { it.copy(coachTyping = event.typing) }
                        // Only a true event arms the timer; a false event leaves it running, which
                        // does no harm because it only clears typing.
                        if (event.typing) armTypingTimeout()
                    }
                    is ChatEvent.UserMessageAck ->
                        _state.update { it.copy(pending = it.pending - event.text) }
                    is ChatEvent.Message -> {
                        Haptics.received(getApplication())
                        ChatNotifier.clear(getApplication())
                        _state.update {
                            it.copy(
                                messages = it.messages + Message(event.role, event.text, null),
                                coachTyping = false,
                            )
                        }
                    }
                }
            }
        }
    }

    /** Safety net: if the "typing" event is ever lost, don't leave the dots on forever. */
    private fun armTypingTimeout() {
        typingJob?.cancel()
        typingJob = viewModelScope.launch {
            delay(90_000)
            _state.update { it.copy(coachTyping = false) }
        }
    }

    private suspend fun loadConversation() {
        runCatching { api.me() }
            .onSuccess { conversation ->
                _state.update { s ->
                    // Reconcile a just-sent message so it can't flicker: a pending user text
                    // is cleared only once the server echoes that exact text; until then keep
                    // the optimistic copy visible so a stale poll can't "un-send" it.
                    // Messages are matched on role and text only, so any server user message with
                    // the same text counts as the echo, including an earlier identical one.
                    val serverSet = conversation.messages.map { it.role to it.text }.toSet()
                    // Keeps only optimistic user messages still pending and not yet on the server;
                    // after a failed send the text leaves pending, so the next reload drops that
                    // bubble.
                    val optimisticKeep = s.messages.filter {
                        it.role == "user" && it.text in s.pending && (it.role to it.text) !in serverSet
                    }
                    s.copy(
                        phone = conversation.phone,
                        messages = conversation.messages + optimisticKeep,
                        pending = s.pending.filterNot { ("user" to it) in serverSet }.toSet(),
                        error = null,
                    )
                }
            }
            .onFailure { e ->
                if (e is CoachApi.ApiException && e.code == 401) {
                    // Stale/expired session → force re-pairing.
                    _state.update { it.copy(paired = false) }
                    // Only a 401 forces re-pairing; other failures keep the current messages and
                    // phone.
                    chatJob?.cancel()
                }
                // Transient network errors: keep current state, don't yank the user out.
            }
    }

    fun send(text: String) {
        // Blank input changes no state and sends nothing.
        if (text.isBlank()) return
        // Optimistic append, shown instantly.
        _state.update {
            it.copy(
                messages = it.messages + Message("user", text, null),
                coachTyping = true,
                pending = it.pending + text,
            )
        }
        Haptics.sent(getApplication())
        // Dots turn on at send time and clear within 90 seconds even if no reply or typing event
        // arrives.
        armTypingTimeout()
        viewModelScope.launch {
            runCatching { api.send(text) }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            error = friendly(e),
                            coachTyping = false,
                            // the failed text is no longer awaiting a server echo
                            pending = it.pending - text,
                        )
                    }
                }
        }
    }

    // ---- Signal toggles ----

    fun setEngineEnabled(enabled: Boolean) {
        SignalRules.setEngineEnabled(getApplication(), enabled)
        _state.update { it.copy(engineEnabled = enabled) }
    }

    fun setRuleEnabled(ruleId: String, enabled: Boolean) {
        SignalRules.setEnabled(getApplication(), ruleId, enabled)
        // Reloads from storage so the state shows what was actually saved.
        _state.update { it.copy(rules = SignalRules.load(getApplication())) }
    }

    fun refreshSignalCount() {
        _state.update { it.copy(queuedSignals = store.peekAll().size) }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private fun friendly(e: Throwable): String = when {
        // The 401 case must come before the general ApiException case, or it would never match.
        e is CoachApi.ApiException && e.code == 401 -> "Session expired — pair again."
        e is CoachApi.ApiException -> "Coach Sir is not reachable (HTTP ${e.code})."
        else -> e.message ?: "Something went wrong."
    }
}
