/*
 * Starts an ACTION_VIEW intent for the pairing link. Android picks the app that opens it, and the
 * test checks only the intent that was started.
 */
package com.norrevik.companion

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity

internal class PairDone(
    private val activity: ComponentActivity,
) : (String) -> Unit {
    /**
     * Opens the pairing link, which WhatsApp handles.
     */
    override fun invoke(link: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}
