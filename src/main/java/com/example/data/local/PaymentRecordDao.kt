/*
 * Declares the Room operations on payment records: inserting with replacement, observing the
 * newest rows, and changing status or deleting by id.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentRecordDao {
    /**
     * REPLACE overwrites a row with the same id, and the returned Long is that row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayment(record: PaymentRecordEntity): Long

    @Query("SELECT * FROM payment_records ORDER BY timestamp DESC LIMIT 50")
    fun observePayments(): Flow<List<PaymentRecordEntity>>

    @Query("UPDATE payment_records SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("DELETE FROM payment_records WHERE id = :id")
    suspend fun deletePayment(id: Long)
}
