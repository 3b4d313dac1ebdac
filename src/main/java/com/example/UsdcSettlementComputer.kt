package com.example

import com.example.ui.VoidkinViewModel

class UsdcSettlementComputer(private val receiver: VoidkinViewModel) : (Double, String) -> Double {
    override fun invoke(amount: Double, currencyCode: String): Double {
        // Returns computeUsdcSettlement's result unchanged, and currencyCode is not checked here.
        return receiver.computeUsdcSettlement(amount, currencyCode)
    }
}
