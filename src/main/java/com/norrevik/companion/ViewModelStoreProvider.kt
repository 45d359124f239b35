package com.norrevik.companion

import androidx.activity.ComponentActivity

internal class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.ViewModelStore {
    /**
     * Exposes the activity's ViewModelStore as a no-argument function, looking it up from the
     * activity each time it is invoked.
     */
    override fun invoke(): androidx.lifecycle.ViewModelStore =
        activity.viewModelStore
}
