/*
 * Wraps the activity's default ViewModel factory in a no-argument function, reading it from the
 * activity on each call.
 */
package com.norrevik.companion

import androidx.activity.ComponentActivity

internal class DefaultFactoryProvider(
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
