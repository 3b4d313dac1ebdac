package com.example

import com.example.data.model.TokenRiskReport
import com.example.ui.VoidkinViewModel

class BuyQuoteRequester(private val receiver: VoidkinViewModel) :
    (TokenRiskReport, String, Double?) -> Unit {
    /**
     * usdcAmount stays an unparsed String, and a null settlementUsdcRequired reaches
     * requestBuyQuote as null.
     */
    override fun invoke(report: TokenRiskReport, usdcAmount: String, settlementUsdcRequired: Double?) {
        receiver.requestBuyQuote(report, usdcAmount, settlementUsdcRequired)
    }
}
