package com.example

import com.example.ui.VoidkinViewModel

class PaySettlementQuoteRequester(private val receiver: VoidkinViewModel) :
    (String, Int, Double?) -> Unit {
    override fun invoke(fromToken: String, slippageBps: Int, amountOverride: Double?) {
        // slippageBps is forwarded unchecked, and a null amountOverride stays null.
        receiver.requestPaySettlementQuote(fromToken, slippageBps, amountOverride)
    }
}
