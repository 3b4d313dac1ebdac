package com.example.data

import com.example.data.model.SolanaTokens
import com.example.data.model.WalletHolding
import com.example.util.Formatters
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches everything a real wallet holds: native SOL plus every SPL token account with a
 * positive balance, priced through [VoidkinRepository.fetchTokenUsdPrices].
 */
suspend fun VoidkinRepository.fetchWalletHoldingsFor(ownerAddress: String): List<WalletHolding> =
    coroutineScope {
        // Both balance fetches start before either is awaited, so they run concurrently. If one
        // fails, coroutineScope cancels the other and rethrows.
        val solBalanceDeferred = async { fetchSolBalance(ownerAddress) }
        val splTokensDeferred = async { fetchSplTokenBalances(ownerAddress) }

        val solBalance = solBalanceDeferred.await()
        val splTokens = splTokensDeferred.await()

        // Compute every mint we need a price for in one batch — SOL plus each SPL mint held.
        val allMints = (listOf(SolanaTokens.SOL_MINT) + splTokens.map { it.mint }).distinct()
        // distinct() keeps each mint once in the price request, even when the wallet holds it in
        // several token accounts.
        val prices = fetchTokenUsdPrices(allMints)

        val holdings = mutableListOf<WalletHolding>()

        // Native SOL
        val solPrice = prices[SolanaTokens.SOL_MINT] ?: 0.0
        // SOL is always added, even with a zero balance. A missing price makes its value 0.0.
        holdings.add(
            WalletHolding(
                mint = SolanaTokens.SOL_MINT,
                symbol = "SOL",
                name = "Solana",
                amount = solBalance,
                decimals = 9,
                priceUsd = solPrice,
                valueUsd = solBalance * solPrice,
            )
        )

        // SPL tokens — only holdings with a positive balance
        splTokens.forEach { spl ->
            if (spl.uiAmount > 0.0) {
                val meta = SolanaTokens.byMint[spl.mint]
                val price = when (spl.mint) {
                    // Stablecoins default to $1 if feed is missing
                    SolanaTokens.USDC_MINT,
                    SolanaTokens.USDT_MINT -> prices[spl.mint] ?: 1.0
                    else -> prices[spl.mint] ?: 0.0
                }
                holdings.add(
                    WalletHolding(
                        mint = spl.mint,
                        symbol = meta?.symbol ?: Formatters.shortenAddress(spl.mint, 3, 2),
                        name = meta?.name ?: "SPL Token",
                        amount = spl.uiAmount,
                        decimals = spl.decimals,
                        priceUsd = price,
                        valueUsd = spl.uiAmount * price,
                    )
                )
            }
        }

        // The sort is stable, so equal values, such as unpriced tokens at 0.0, keep SOL first,
        // then fetch order.
        holdings.sortedByDescending { it.valueUsd }
    }
