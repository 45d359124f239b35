package com.norrevik.companion

internal class SignalAction(
    private val viewModel: com.norrevik.companion.ui.CoachViewModel,
) : (Boolean) -> Unit {
    /**
     * Switches the signals engine on or off, and saves it.
     */
    override fun invoke(enabled: Boolean) = viewModel.setEngineEnabled(enabled)
}
