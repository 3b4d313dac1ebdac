/*
 * Builds a risk report for one Solana mint address. It fetches four remote sources at the same
 * time, merges their fields in a fixed order of preference and scores the result with
 * RiskAnalyzer. It then saves the report as a recent scan and, if the mint is pinned, refreshes
 * its watchlist snapshot. Every fetch is awaited before any merging starts, and both database
 * writes happen only after the report is built.
 */
package com.example.data

import com.example.data.local.RecentScanEntity
import com.example.data.model.AuthorityStatus
import com.example.data.model.SolanaTokens
import com.example.data.model.TokenRiskReport
import com.example.data.remote.ApiConfig
import com.example.util.Formatters
import com.example.util.RiskAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * The four fetches run as child coroutines of the caller's scope, so cancelling that scope cancels
 * them too.
 */
internal suspend fun CoroutineScope.analyzeTokenReport(
    repository: VoidkinRepository,
    mintAddress: String
): TokenRiskReport {
    // All four async calls start before the first await, so the requests overlap instead of
    // running one after another.
    val onChain = async { repository.fetchOnChainForAnalysis(mintAddress) }
    val coinGecko = async { repository.fetchCoinGeckoForAnalysis(mintAddress) }
    val rpcMint = async { repository.fetchRpcMintForAnalysis(mintAddress) }
    val rpcHolders = async { repository.fetchRpcHoldersForAnalysis(mintAddress) }
    
    val gtData = onChain.await()
    val cgData = coinGecko.await()
    val mintInfo = rpcMint.await()
    val holders = rpcHolders.await()
    // The static table gives a symbol, name and decimals for known mints when every network source
    // returns null.
    val staticToken = SolanaTokens.byMint[mintAddress]

    // Holder data alone does not count: a mint with only holder results still throws here.
    if (gtData == null && cgData == null && mintInfo == null && staticToken == null) {
        throw IllegalStateException("Token not found on CoinGecko or Solana Mainnet. Verify the mint address and network connection.")
    }

    // With no GeckoTerminal, CoinGecko or static symbol, the symbol falls back to a shortened form
    // of the mint address, uppercased like the others.
    val symbol = (gtData?.symbol ?: cgData?.symbol ?: staticToken?.symbol ?: Formatters.shortenAddress(mintAddress, 3, 2)).uppercase()
    val name = gtData?.name ?: cgData?.name ?: staticToken?.name ?: "Unknown Solana Token"
    
    // Decimals from the on-chain mint come first, and 6 is used when no source gives a value.
    val decimals = (mintInfo?.decimals ?: gtData?.decimals ?: staticToken?.decimals ?: 6)
    val logoUrl = cgData?.logoUrl ?: gtData?.logoUrl
    
    // Most market fields prefer the on-chain pool data. Market cap and logo prefer CoinGecko
    // instead, and liquidity comes only from pool data.
    val price = gtData?.priceUsd ?: cgData?.priceUsd
    val change24h = gtData?.priceChange24hPct ?: cgData?.priceChange24hPct
    val liquidity = gtData?.liquidityUsd
    val volume24h = gtData?.volume24hUsd ?: cgData?.volume24hUsd
    val fdv = gtData?.fdvUsd ?: cgData?.fdvUsd
    val marketCap = cgData?.marketCapUsd ?: gtData?.marketCapUsd

    val totalSupply = mintInfo?.uiSupply
    // For example, a largest holding of 25,000 against a supply of 100,000 gives 25.0. The result
    // is clamped to 0..100, and it is null when holders or supply is missing or the supply is
    // zero, which avoids dividing by zero.
    val topHolderPct = if (holders != null && totalSupply != null && totalSupply > 0.0) {
        ((holders.largestUiAmount / totalSupply) * 100.0).coerceIn(0.0, 100.0)
    } else null
    
    val top10HoldersPct = if (holders != null && totalSupply != null && totalSupply > 0.0) {
        ((holders.top10SumUiAmount / totalSupply) * 100.0).coerceIn(0.0, 100.0)
    } else null

    // A missing mint record becomes UNKNOWN rather than null, so RiskAnalyzer always receives an
    // authority status.
    val mintAuthority = mintInfo?.mintAuthority ?: AuthorityStatus.UNKNOWN
    val freezeAuthority = mintInfo?.freezeAuthority ?: AuthorityStatus.UNKNOWN

    val evalResult = RiskAnalyzer.evaluate(
        mintAddress = mintAddress,
        symbol = symbol,
        liquidityUsd = liquidity,
        fdvUsd = fdv,
        priceChange24hPct = change24h,
        mintAuthority = mintAuthority,
        freezeAuthority = freezeAuthority,
        topHolderPct = topHolderPct,
        top10HoldersPct = top10HoldersPct
    )

    // Either market source adds a CoinGecko label, and either RPC result adds the RPC label,
    // giving notes such as "CoinGecko + <rpc label>". When only the static entry was found, the
    // note reads "Limited offline data".
    val activeSources = buildList {
        if (gtData != null || cgData != null) {
            add(if (ApiConfig.isCoinGeckoProConfigured()) "CoinGecko Pro" else "CoinGecko")
        }
        if (mintInfo != null || holders != null) {
            add(ApiConfig.rpcProviderLabel)
        }
    }.ifEmpty { listOf("Limited offline data") }

    val sourcesStr = activeSources.joinToString(" + ")
    
    // The scannedAt timestamp is taken once here and reused for the cached row.
    val report = TokenRiskReport(
        mintAddress = mintAddress,
        symbol = symbol,
        name = name,
        decimals = decimals,
        logoUrl = logoUrl,
        priceUsd = price,
        priceChange24hPct = change24h,
        liquidityUsd = liquidity,
        volume24hUsd = volume24h,
        fdvUsd = fdv,
        marketCapUsd = marketCap,
        poolName = gtData?.poolName,
        poolAddress = gtData?.poolAddress,
        dexName = gtData?.dexName,
        mintAuthorityStatus = mintAuthority,
        freezeAuthorityStatus = freezeAuthority,
        topHolderPct = topHolderPct,
        top10HoldersPct = top10HoldersPct,
        riskLevel = evalResult.level,
        riskScore = evalResult.score,
        riskExplanation = evalResult.explanation,
        factors = evalResult.factors,
        dataSourceNote = "Live data: $sourcesStr",
        scannedAt = System.currentTimeMillis()
    )

    // Persist to local cache (Recent Scans)
    repository.recentScanDao.upsertScan(
        RecentScanEntity(
            mintAddress = report.mintAddress,
            symbol = report.symbol,
            name = report.name,
            logoUrl = report.logoUrl,
            priceUsd = report.priceUsd,
            priceChange24hPct = report.priceChange24hPct,
            liquidityUsd = report.liquidityUsd,
            volume24hUsd = report.volume24hUsd,
            fdvUsd = report.fdvUsd,
            marketCapUsd = report.marketCapUsd,
            poolName = report.poolName,
            dexName = report.dexName,
            mintAuthorityStatus = report.mintAuthorityStatus.name,
            freezeAuthorityStatus = report.freezeAuthorityStatus.name,
            topHolderPct = report.topHolderPct,
            top10HoldersPct = report.top10HoldersPct,
            riskLevel = report.riskLevel.name,
            riskScore = report.riskScore,
            riskExplanation = report.riskExplanation,
            scannedAt = report.scannedAt
        )
    )

    // Update active Watchlist hot-snapshot if pinned
    if (repository.watchlistDao.isWatchlisted(report.mintAddress)) {
        // Only price, 24h change, liquidity and risk level are refreshed. Like the scan row, enum
        // values are stored by name.
        repository.watchlistDao.updateWatchlistSnapshot(
            mintAddress = report.mintAddress,
            priceUsd = report.priceUsd,
            change24h = report.priceChange24hPct,
            liquidityUsd = report.liquidityUsd,
            riskLevel = report.riskLevel.name
        )
    }

    // The report is returned only after both writes finish. If a DAO call throws, the error
    // reaches the caller in place of the report.
    return report
}
