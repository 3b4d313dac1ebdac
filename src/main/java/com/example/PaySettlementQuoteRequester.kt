package com.example

import com.example.ui.VoidkinViewModel

class PaySettlementQuoteRequester(private val receiver: VoidkinViewModel) :
    (String, Int, Double?) -> Unit {
    override fun invoke(inputMint: String, inputDecimals: Int, amountUi: Double?) {
        // inputDecimals is forwarded unchecked, and a null amountUi stays null.
        receiver.requestPaySettlementQuote(inputMint, inputDecimals, amountUi)
    }
}
