package com.norrevik.companion

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity

internal class NotificationToggle(
    private val activity: ComponentActivity,
) : () -> Unit {
    /**
     * Asks to post chat notifications; older Android versions allow them without asking.
     */
    override fun invoke() {
        if (Build.VERSION.SDK_INT >= 33) activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
}
