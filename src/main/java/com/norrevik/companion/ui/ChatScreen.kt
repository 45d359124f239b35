package com.norrevik.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp

/** The conversation with the coach, newest at the bottom, and the field that sends a message. */
@Composable
fun ChatScreen(state: CoachState, onSend: (String) -> Unit, onOpenSignals: () -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Coach Sir", style = MaterialTheme.typography.headlineSmall)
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
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (state.coachTyping) item { Bubble("• • •", user = false) }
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
            Button(onClick = { onSend(text); text = "" }) { Text("Send") }
        }
    }
}

@Composable
private fun Bubble(text: String, user: Boolean, modifier: Modifier = Modifier) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            text,
            modifier
                .background(if (user) CoachColors.Lime else CoachColors.SurfaceHi, RoundedCornerShape(CoachRadius.Bubble.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (user) CoachColors.OnLime else CoachColors.Text,
        )
    }
}
