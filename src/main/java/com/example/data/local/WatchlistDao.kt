/*
 * Defines the Room queries for the watchlist table, keyed by mintAddress: add or replace an entry,
 * remove it, check whether it exists, observe the list newest first, and refresh price and risk
 * values in place.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
public interface WatchlistDao {
  /**
   * REPLACE deletes any row with the same mintAddress before inserting, so re-adding a token
   * stores the item's new addedAt.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsertWatchlistItem(item: WatchlistEntity)

  @Query(value = "DELETE FROM watchlist WHERE mintAddress = :mintAddress")
  public suspend fun removeWatchlistItem(mintAddress: String)

  @Query(value = "SELECT * FROM watchlist ORDER BY addedAt DESC")
  public fun observeWatchlist(): Flow<List<WatchlistEntity>>

  @Query(value = "SELECT EXISTS(SELECT * FROM watchlist WHERE mintAddress = :mintAddress)")
  public suspend fun isWatchlisted(mintAddress: String): Boolean

  /**
   * Leaves symbol, name, logoUrl and addedAt unchanged. An unknown mintAddress matches no row and
   * changes nothing.
   */
  @Query(value = """
      UPDATE watchlist 
          SET priceUsd = :priceUsd, 
              priceChange24hPct = :change24h, 
              liquidityUsd = :liquidityUsd, 
              riskLevel = :riskLevel 
          WHERE mintAddress = :mintAddress
      """)
  public suspend fun updateWatchlistSnapshot(
    mintAddress: String,
    priceUsd: Double?,
    change24h: Double?,
    liquidityUsd: Double?,
    riskLevel: String,
  )
}
