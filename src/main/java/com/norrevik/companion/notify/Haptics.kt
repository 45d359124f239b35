/*
 * Vibrates once at the default amplitude: 20 ms for a sent message, 40 ms for a received one.
 * Nothing happens when the system returns no Vibrator.
 */
package com.norrevik.companion.notify

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short vibrations for chat traffic. */
object Haptics {
    fun sent(context: Context) = buzz(context, 20)

    fun received(context: Context) = buzz(context, 40)

    private fun buzz(context: Context, millis: Long) {
        context.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
