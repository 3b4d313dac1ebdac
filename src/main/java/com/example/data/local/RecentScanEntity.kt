/*
 * Room row caching one token scan per mint address, with market figures, authority statuses,
 * holder concentration and the risk verdict; nullable columns hold figures that may be missing.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The mintAddress key allows one row per mint, and scannedAt defaults to the time the object is
 * constructed.
 */
@Entity(tableName = "recent_scans")
data class RecentScanEntity(
    @PrimaryKey val mintAddress: String,
    val symbol: String,
    val name: String,
    val logoUrl: String?,
    val priceUsd: Double?,
    val priceChange24hPct: Double?,
    val liquidityUsd: Double?,
    val volume24hUsd: Double?,
    val fdvUsd: Double?,
    val marketCapUsd: Double?,
    val poolName: String?,
    val dexName: String?,
    val mintAuthorityStatus: String,
    val freezeAuthorityStatus: String,
    val topHolderPct: Double?,
    val top10HoldersPct: Double?,
    val riskLevel: String,
    val riskScore: Int,
    val riskExplanation: String,
    val scannedAt: Long = System.currentTimeMillis()
)
