/*
 * Turns a VoidkinViewModel into a no-argument callback that runs clearRiskReport.
 */
package com.example

import com.example.ui.VoidkinViewModel

class RiskReportClearer(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.clearRiskReport()
    }
}
