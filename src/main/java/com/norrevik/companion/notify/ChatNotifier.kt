package com.norrevik.companion.notify

import android.app.NotificationManager
import android.content.Context

/** The app's chat notifications. */
object ChatNotifier {
    /** Takes the chat notification away once the reply is seen in the app. */
    fun clear(context: Context) = context.getSystemService(NotificationManager::class.java)?.cancelAll()
}
