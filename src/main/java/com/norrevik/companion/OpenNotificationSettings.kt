package com.norrevik.companion

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity

internal class OpenNotificationSettings(
    private val activity: ComponentActivity,
) : () -> Unit {
    /**
     * Opens the settings where notification access is given.
     */
    override fun invoke() = activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
}
