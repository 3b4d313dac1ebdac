package com.example.data.model

/**
 * valueUsd is a stored field, not derived here from amount and priceUsd.
 */
data class WalletHolding(
    val mint: String,
    val symbol: String,
    val name: String,
    val amount: Double,
    val decimals: Int,
    val priceUsd: Double,
    val valueUsd: Double,
    val logoUrl: String? = null
)
