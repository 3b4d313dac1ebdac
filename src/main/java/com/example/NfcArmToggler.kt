/*
 * Turns a VoidkinViewModel into a no-argument callback that runs toggleNfcArmed.
 */
package com.example

import com.example.ui.VoidkinViewModel

class NfcArmToggler(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleNfcArmed()
    }
}
