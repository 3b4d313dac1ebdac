/*
 * Same as WalletSheetOpener: a no-argument callback that runs openWalletSheet.
 */
package com.example

import com.example.ui.VoidkinViewModel

class WalletSheetOpenerSecondary(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openWalletSheet()
    }
}
