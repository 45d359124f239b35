/*
 * Supplies ViewModel creation extras as a function object, preferring a caller-given producer and
 * falling back to the activity's defaults.
 */
package com.norrevik.companion

import androidx.activity.ComponentActivity

internal class CreationExtrasProvider(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
