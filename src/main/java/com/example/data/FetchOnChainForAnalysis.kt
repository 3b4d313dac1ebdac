/*
 * Module-internal wrapper that passes a mint address straight to fetchOnChainTokenPools.
 */
package com.example.data

internal suspend fun VoidkinRepository.fetchOnChainForAnalysis(
    mintAddress: String
): VoidkinRepository.GeckoTerminalData? = fetchOnChainTokenPools(mintAddress)
