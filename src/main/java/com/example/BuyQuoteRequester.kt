package com.example

import com.example.data.model.TokenRiskReport
import com.example.ui.VoidkinViewModel

class BuyQuoteRequester(private val receiver: VoidkinViewModel) :
    (TokenRiskReport, String, Double?) -> Unit {
    /**
     * inputMint is the mint paid with, and a null amountUi reaches requestBuyQuote as null.
     */
    override fun invoke(report: TokenRiskReport, inputMint: String, amountUi: Double?) {
        receiver.requestBuyQuote(report, inputMint, amountUi)
    }
}
