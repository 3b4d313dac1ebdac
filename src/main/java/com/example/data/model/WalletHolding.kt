package com.example.data.model

/**
 * valueUsd is a stored field, not derived here from balance and priceUsd.
 */
data class WalletHolding(
    val mintAddress: String,
    val symbol: String,
    val name: String,
    val balance: Double,
    val decimals: Int,
    val priceUsd: Double,
    val valueUsd: Double,
    val logoUrl: String? = null
)
