/*
 * A callback over a VoidkinViewModel that forwards the chosen PaySubTab to selectPaySubTab.
 */
package com.example

import com.example.ui.PaySubTab
import com.example.ui.VoidkinViewModel

class PaySubTabSelector(private val receiver: VoidkinViewModel) : (PaySubTab) -> Unit {
    override fun invoke(tab: PaySubTab) {
        receiver.selectPaySubTab(tab)
    }
}
