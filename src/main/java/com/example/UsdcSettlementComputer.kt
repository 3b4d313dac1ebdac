package com.example

import com.example.ui.VoidkinViewModel

class UsdcSettlementComputer(private val receiver: VoidkinViewModel) : (Double, String) -> Double {
    override fun invoke(usdAmount: Double, code: String): Double {
        // Returns computeUsdcSettlement's result unchanged, and code is not checked here.
        return receiver.computeUsdcSettlement(usdAmount, code)
    }
}
