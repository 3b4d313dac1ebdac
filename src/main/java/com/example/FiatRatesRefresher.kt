/*
 * Turns a VoidkinViewModel into a no-argument callback that runs refreshFiatRates.
 */
package com.example

import com.example.ui.VoidkinViewModel

class FiatRatesRefresher(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshFiatRates()
    }
}
