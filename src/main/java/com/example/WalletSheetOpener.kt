/*
 * Turns a VoidkinViewModel into a no-argument callback that runs openWalletSheet.
 */
package com.example

import com.example.ui.VoidkinViewModel

class WalletSheetOpener(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openWalletSheet()
    }
}
