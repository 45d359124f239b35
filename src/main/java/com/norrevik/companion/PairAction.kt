package com.norrevik.companion

internal class PairAction(
    private val viewModel: com.norrevik.companion.ui.CoachViewModel,
) : (String) -> Unit {
    /**
     * Requests a pairing code for the typed phone number.
     */
    override fun invoke(phone: String) = viewModel.beginPairing(phone)
}
