package com.norrevik.companion.signals

import android.content.Context
import kotlinx.serialization.json.Json
import java.io.File

/** The queued signals, kept in signals.json in the app's files. */
class SignalStore(context: Context) {
    private val file = File(context.filesDir, "signals.json")

    /** Every queued signal, oldest first, without taking them. */
    fun peekAll(): List<Signal> = synchronized(SignalStore) {
        if (file.exists()) Json.decodeFromString(file.readText()) else emptyList()
    }

    fun add(signal: Signal) = synchronized(SignalStore) {
        file.writeText(Json.encodeToString(peekAll() + signal))
    }

    private companion object
}
