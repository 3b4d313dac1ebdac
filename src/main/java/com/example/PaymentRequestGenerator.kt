/*
 * A callback over a VoidkinViewModel that passes all five payment-request arguments, in order, to
 * generatePaymentRequest, and a null merchantLabel or memo stays null.
 */
package com.example

import com.example.ui.VoidkinViewModel

class PaymentRequestGenerator(private val receiver: VoidkinViewModel) :
    (Double, String, String, String?, String?) -> Unit {
    override fun invoke(
        amount: Double,
        currencyCode: String,
        recipientAddress: String,
        merchantLabel: String?,
        memo: String?
    ) {
        receiver.generatePaymentRequest(amount, currencyCode, recipientAddress, merchantLabel, memo)
    }
}
