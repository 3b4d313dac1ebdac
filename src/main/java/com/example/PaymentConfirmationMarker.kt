/*
 * A callback over a VoidkinViewModel that passes a Long id to markPaymentConfirmed.
 */
package com.example

import com.example.ui.VoidkinViewModel

class PaymentConfirmationMarker(private val receiver: VoidkinViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        receiver.markPaymentConfirmed(id)
    }
}
