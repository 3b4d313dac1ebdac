/*
 * A callback that forwards a VoidkinTab to selectTab, exactly as PaySectionTabSelector does.
 */
package com.example

import com.example.ui.VoidkinTab
import com.example.ui.VoidkinViewModel

class RootTabSelector(private val receiver: VoidkinViewModel) : (VoidkinTab) -> Unit {
    override fun invoke(tab: VoidkinTab) {
        receiver.selectTab(tab)
    }
}
