/*
 * Resolves one mint's USD price into a one-entry map and reads it back, and USDC and USDT skip the
 * network. Pools are queried only when fetchTokenUsdPrices lacks the mint, and the function
 * returns null when neither source yields a price.
 */
package com.example.data

import com.example.data.model.SolanaTokens
import kotlinx.coroutines.CoroutineScope

/** USD price for a single token: stablecoins at 1.0, else CoinGecko, then on-chain pools. */
suspend fun CoroutineScope.fetchTokenPriceUsd(
    mintAddress: String,
    repository: VoidkinRepository
): Double? {
    val map = if (mintAddress == SolanaTokens.USDC_MINT ||
        mintAddress == SolanaTokens.USDT_MINT
    ) {
        mapOf(mintAddress to 1.0)
    } else {
        buildMap<String, Double> {
            val plain = repository.fetchTokenUsdPrices(listOf(mintAddress))
            putAll(plain)
            if (!containsKey(mintAddress)) {
                repository.fetchOnChainTokenPools(mintAddress)?.priceUsd?.let { put(mintAddress, it) }
            }
        }
    }
    return map[mintAddress]
}
