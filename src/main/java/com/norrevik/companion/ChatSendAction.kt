package com.norrevik.companion

internal class ChatSendAction(
    private val viewModel: com.norrevik.companion.ui.CoachViewModel,
) : (String) -> Unit {
    /**
     * Sends the typed message to the coach.
     */
    override fun invoke(text: String) = viewModel.send(text)
}
