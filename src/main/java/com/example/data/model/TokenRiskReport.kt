/*
 * Holds one token scan result: market and pool figures that are null when unavailable, mint and
 * freeze authority status, holder concentration, and the resulting risk level, score, explanation
 * and factors.
 */
package com.example.data.model

/**
 * Unless given, decimals is 6 and scannedAt is the epoch milliseconds at construction; copy()
 * keeps the existing timestamp rather than taking a new one.
 */
data class TokenRiskReport(
    val mintAddress: String,
    val symbol: String,
    val name: String,
    val decimals: Int = 6,
    val logoUrl: String?,
    val priceUsd: Double?,
    val priceChange24hPct: Double?,
    val liquidityUsd: Double?,
    val volume24hUsd: Double?,
    val fdvUsd: Double?,
    val marketCapUsd: Double?,
    val poolName: String?,
    val poolAddress: String?,
    val dexName: String?,
    val mintAuthorityStatus: AuthorityStatus,
    val freezeAuthorityStatus: AuthorityStatus,
    val topHolderPct: Double?,         // % supply held by #1 holder (null if not available)
    val top10HoldersPct: Double?,      // % supply held by top 10 holders (null if not available)
    val riskLevel: RiskLevel,
    val riskScore: Int,
    val riskExplanation: String,
    val factors: List<RiskFactor>,
    val dataSourceNote: String,
    val scannedAt: Long = System.currentTimeMillis()
)
