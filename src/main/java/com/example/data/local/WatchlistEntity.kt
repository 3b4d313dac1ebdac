/*
 * Defines a row of the watchlist table. mintAddress is the primary key, so each token appears
 * once, and addedAt defaults to the current epoch-millisecond time when the object is constructed.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watchlist")
public data class WatchlistEntity(
  @PrimaryKey
  public val mintAddress: String,
  public val symbol: String,
  public val name: String,
  public val logoUrl: String?,
  public val priceUsd: Double?,
  public val priceChange24hPct: Double?,
  public val liquidityUsd: Double?,
  public val riskLevel: String,
  public val addedAt: Long = System.currentTimeMillis(),
)
