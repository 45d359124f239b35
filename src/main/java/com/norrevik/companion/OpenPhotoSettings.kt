/*
 * Asks the system for the same photo permission that hasPhotoAccess checks, using request code 2.
 */
package com.norrevik.companion

import androidx.activity.ComponentActivity

internal class OpenPhotoSettings(
    private val activity: ComponentActivity,
) : () -> Unit {
    /**
     * Asks for photo access.
     */
    override fun invoke() = activity.requestPermissions(arrayOf(PHOTO_PERMISSION), 2)
}
