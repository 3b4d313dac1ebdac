/*
 * Turns a VoidkinViewModel into a no-argument callback that runs clearBuyQuote.
 */
package com.example

import com.example.ui.VoidkinViewModel

class BuyQuoteClearer(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.clearBuyQuote()
    }
}
