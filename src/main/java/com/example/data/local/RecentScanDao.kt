/*
 * Declares Room access for recent scans: an observed newest-first list capped at 25, inserts that
 * replace on conflict, and deletes by mint address or of all rows.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentScanDao {
    /**
     * Only the 25 newest scans are emitted; older rows remain until deleted.
     */
    @Query("SELECT * FROM recent_scans ORDER BY scannedAt DESC LIMIT 25")
    fun observeRecentScans(): Flow<List<RecentScanEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertScan(scan: RecentScanEntity)

    @Query("DELETE FROM recent_scans WHERE mintAddress = :mintAddress")
    suspend fun deleteScan(mintAddress: String)

    /**
     * Deletes every row, including older ones beyond the 25 that are emitted.
     */
    @Query("DELETE FROM recent_scans")
    suspend fun clearAllScans()
}
