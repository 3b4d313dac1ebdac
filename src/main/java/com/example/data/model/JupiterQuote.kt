/*
 * Holds one quote between two mints: atomic amounts stay strings, the output also appears as a
 * Double, and priceImpactPct may be null.
 */
package com.example.data.model

data class JupiterQuote(
    val inputMint: String,
    val outputMint: String,
    val inAmountAtomic: String,
    val outAmountAtomic: String,
    val outAmountUi: Double,
    val priceImpactPct: Double?,
    val routeLabel: String,
    val slippageBps: Int,
    val rawQuoteJson: String
)
