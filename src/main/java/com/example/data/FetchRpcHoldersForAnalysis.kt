/*
 * Module-internal wrapper that passes a mint address straight to fetchTopHolderConcentration.
 */
package com.example.data

internal suspend fun VoidkinRepository.fetchRpcHoldersForAnalysis(
    mintAddress: String
): VoidkinRepository.RpcHoldersData? = fetchTopHolderConcentration(mintAddress)
