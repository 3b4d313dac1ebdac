package com.example

import com.example.ui.VoidkinViewModel

class PaymentRequestGenerator(private val receiver: VoidkinViewModel) :
    (Double, String, String, String?, String?) -> Unit {
    override fun invoke(
        usdAmount: Double,
        referenceCurrency: String,
        merchantLabel: String,
        optionalPayerMessage: String?,
        internalRef: String?
    ) {
        // Three adjacent String parameters: a reordered argument list still compiles, so positions
        // must match exactly.
        receiver.generatePaymentRequest(usdAmount, referenceCurrency, merchantLabel, optionalPayerMessage, internalRef)
    }
}
