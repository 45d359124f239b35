package com.norrevik.companion

internal class SignalsBackAction(
    private val selected: (Int) -> Unit,
) : () -> Unit {
    /**
     * Opens the chat tab.
     */
    override fun invoke() = selected(0)
}
