package com.norrevik.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Asks for the phone number, then shows the pairing code and the WhatsApp link that sends it. */
@Composable
fun PairScreen(state: CoachState, onPair: (String) -> Unit, onPairDone: (String) -> Unit) {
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
        Button(onClick = { onPair(phone.trim()) }, enabled = !state.loading && phone.isNotBlank()) {
            Text(if (state.loading) "Requesting…" else "Get a pairing code")
        }
        val code = state.pairingCode
        val link = state.pairingLink
        if (code != null && link != null) {
            Text("Your code", style = typography.labelMedium, color = CoachColors.TextMuted)
            Text(code, style = typography.headlineLarge, color = CoachColors.Lime)
            Button(onClick = { onPairDone(link) }) { Text("Send it on WhatsApp") }
            Text("Waiting for WhatsApp…", style = typography.bodySmall, color = CoachColors.TextFaint)
        }
        state.error?.let {
            Text(it, Modifier.clickable { onPair(phone.trim()) }, color = CoachColors.Danger)
        }
    }
}
