/*
 * Describes one token by mint address and decimals; coinGeckoId is optional and defaults to null.
 */
package com.example.data.model

data class QuickToken(
    val symbol: String,
    val name: String,
    val mintAddress: String,
    val decimals: Int,
    val coinGeckoId: String? = null
)
