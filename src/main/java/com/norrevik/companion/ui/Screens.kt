/*
 * Compose screens that only render what they are given: each takes a CoachState and callback
 * lambdas. Apart from its own text field, a screen keeps no state and passes every user action to
 * its callbacks. The caller decides what a callback does. Bubble draws one chat message. Card lays
 * out a title and detail with an action on the right.
 */
package com.norrevik.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Asks for the phone number, then shows the pairing code and the WhatsApp link that sends it. */
@Composable
fun PairScreen(state: CoachState, onPair: (String) -> Unit, onPairDone: (String) -> Unit) {
    // rememberSaveable keeps the typed number when the activity is recreated, for example on
    // rotation.
    var phone by rememberSaveable { mutableStateOf("") }
    val typography = MaterialTheme.typography
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Coach Sir", style = typography.displaySmall)
        Text("Pair your phone number to chat with your coach.", color = CoachColors.TextMuted)
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(CoachRadius.Card.dp),
        )
        // The button is disabled while a request runs or the field is blank, so "   " cannot be
        // sent. The number is trimmed before it is handed on.
        Button(onClick = { onPair(phone.trim()) }, enabled = !state.loading && phone.isNotBlank()) {
            Text(if (state.loading) "Requesting…" else "Get a pairing code")
        }
        // Copying both to local vals lets the null check below smart-cast them.
        val code = state.pairingCode
        val link = state.pairingLink
        // The code and the button are shown only when both values are present.
        if (code != null && link != null) {
            Text("Your code", style = typography.labelMedium, color = CoachColors.TextMuted)
            Text(code, style = typography.headlineLarge, color = CoachColors.Lime)
            Button(onClick = { onPairDone(link) }) { Text("Send it on WhatsApp") }
        }
        state.error?.let {
            // Tapping the error repeats the pairing request with the current trimmed number, the
            // same call the button makes.
            Text(it, Modifier.clickable { onPair(phone.trim()) }, color = CoachColors.Danger)
        }
    }
}

/** The conversation with the coach, newest at the bottom, and the field that sends a message. */
@Composable
fun ChatScreen(state: CoachState, onSend: (String) -> Unit, onOpenSignals: () -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Coach Sir", style = MaterialTheme.typography.headlineSmall)
                // A null phone shows only the status. For example, it reads " · offline" before
                // the conversation loads.
                Text(
                    (state.phone ?: "") + if (state.live) " · live" else " · offline",
                    style = MaterialTheme.typography.bodySmall,
                    color = CoachColors.TextMuted,
                )
            }
            TextButton(onClick = onOpenSignals) { Text("Signals") }
        }
        // Reversed, so the list stays anchored at the newest message.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
        ) {
            // reverseLayout puts the first item at the bottom, so the typing dots sit below the
            // newest message.
            if (state.coachTyping) item { Bubble("• • •", user = false) }
            // The list is reversed so that the newest message is the first item, shown at the
            // bottom. A message whose text is in pending is drawn at 60% alpha. Matching is by
            // text, so two messages with the same text are dimmed together.
            items(state.messages.reversed()) { m ->
                Bubble(m.text, m.role == "user", Modifier.alpha(if (m.text in state.pending) 0.6f else 1f))
            }
        }
        state.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = CoachColors.Danger) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message Coach Sir") },
                shape = RoundedCornerShape(CoachRadius.Pill.dp),
            )
            // The raw text is passed on, and the field is cleared straight away. Blank input is
            // not filtered here; onSend must ignore it.
            Button(onClick = { onSend(text); text = "" }) { Text("Send") }
        }
    }
}

@Composable
private fun Bubble(text: String, user: Boolean, modifier: Modifier = Modifier) {
    // User messages are aligned to the right and coach messages to the left.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        // The caller's modifier comes first, so an alpha dims the whole bubble. Padding after
        // background puts the space inside the coloured shape.
        Text(
            text,
            modifier
                .background(if (user) CoachColors.Lime else CoachColors.SurfaceHi, RoundedCornerShape(CoachRadius.Bubble.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (user) CoachColors.OnLime else CoachColors.Text,
        )
    }
}

/** The signals engine, its rules and queue, and the access that it and the chat need. */
@Composable
fun SignalsScreen(
    state: CoachState,
    notificationAccess: Boolean,
    photoAccess: Boolean,
    onEnableChatNotifications: () -> Unit,
    onSetEngineEnabled: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    onGrantPhoto: () -> Unit,
    onBackToChat: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls along with the cards.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Signals", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = onBackToChat) { Text("Chat") }
        }
        // The switch shows state.engineEnabled and calls onSetEngineEnabled. It does not flip its
        // own state.
        Card("Signals engine", "${state.queuedSignals} signals queued") {
            Switch(checked = state.engineEnabled, onCheckedChange = onSetEngineEnabled)
        }
        // A rule card shows only On or Off, and its action slot is empty.
        state.rules.forEach { rule -> Card(rule.label, if (rule.enabled) "On" else "Off") {} }
        Card("Notification access", if (notificationAccess) "Granted" else "Needed for signals") {
            Button(onClick = onOpenSettings) { Text("Settings") }
        }
        Card("Photo access", if (photoAccess) "Granted" else "Not granted") {
            Button(onClick = onGrantPhoto) { Text("Allow") }
        }
        // This card always shows its button, whatever the permission state.
        Card("Chat notifications", "Coach Sir's replies while the app is closed") {
            Button(onClick = onEnableChatNotifications) { Text("Turn on") }
        }
    }
}

@Composable
private fun Card(title: String, detail: String, action: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(CoachColors.Surface, RoundedCornerShape(CoachRadius.Card.dp)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width the action leaves, so long text wraps instead
        // of pushing the action off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = CoachColors.TextMuted)
        }
        action()
    }
}
