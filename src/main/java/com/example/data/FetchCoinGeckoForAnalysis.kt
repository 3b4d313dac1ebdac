/*
 * Module-internal wrapper that passes a mint address straight to fetchCoinGeckoContractInfo.
 */
package com.example.data

internal suspend fun VoidkinRepository.fetchCoinGeckoForAnalysis(
    mintAddress: String
): VoidkinRepository.CoinGeckoData? = fetchCoinGeckoContractInfo(mintAddress)
