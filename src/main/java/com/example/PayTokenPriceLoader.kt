/*
 * A callback over a VoidkinViewModel that passes the fromToken string to loadPayTokenPrice.
 */
package com.example

import com.example.ui.VoidkinViewModel

class PayTokenPriceLoader(private val receiver: VoidkinViewModel) : (String) -> Unit {
    override fun invoke(fromToken: String) {
        receiver.loadPayTokenPrice(fromToken)
    }
}
