/*
 * Module-internal wrapper that passes a mint address straight to fetchSolanaMintAuthorities.
 */
package com.example.data

internal suspend fun VoidkinRepository.fetchRpcMintForAnalysis(
    mintAddress: String
): VoidkinRepository.RpcMintData? = fetchSolanaMintAuthorities(mintAddress)
