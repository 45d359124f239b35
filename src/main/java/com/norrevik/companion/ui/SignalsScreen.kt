package com.norrevik.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The signals engine, its rules and queue, and the access that it and the chat need. */
@Composable
fun SignalsScreen(
    state: CoachState,
    notificationAccess: Boolean,
    photoAccess: Boolean,
    onEnableForegroundChat: () -> Unit,
    onEnableExhaustive: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    onGrantPhoto: () -> Unit,
    onBackToChat: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Signals", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = onBackToChat) { Text("Chat") }
        }
        Card("Signals engine", "${state.queuedSignals} signals queued") {
            Switch(checked = state.engineEnabled, onCheckedChange = onEnableExhaustive)
        }
        state.rules.forEach { rule -> Card(rule.label, if (rule.enabled) "On" else "Off") {} }
        Card("Notification access", if (notificationAccess) "Granted" else "Needed for signals") {
            Button(onClick = onOpenSettings) { Text("Settings") }
        }
        Card("Photo access", if (photoAccess) "Granted" else "Not granted") {
            Button(onClick = onGrantPhoto) { Text("Allow") }
        }
        Card("Chat notifications", "Coach Sir's replies while the app is closed") {
            Button(onClick = onEnableForegroundChat) { Text("Turn on") }
        }
    }
}

@Composable
private fun Card(title: String, detail: String, action: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(CoachColors.Surface, RoundedCornerShape(CoachRadius.Card.dp)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = CoachColors.TextMuted)
        }
        action()
    }
}
