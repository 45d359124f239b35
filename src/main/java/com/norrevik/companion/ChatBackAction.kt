package com.norrevik.companion

internal class ChatBackAction(
    private val selected: (Int) -> Unit,
) : () -> Unit {
    /**
     * Opens the signals tab.
     */
    override fun invoke() = selected(1)
}
