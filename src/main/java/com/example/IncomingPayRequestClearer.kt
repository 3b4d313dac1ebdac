/*
 * Turns a VoidkinViewModel into a no-argument callback that runs clearIncomingPayRequest.
 */
package com.example

import com.example.ui.VoidkinViewModel

class IncomingPayRequestClearer(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.clearIncomingPayRequest()
    }
}
