/*
 * Declares a Room database over three entity tables with one DAO each, and lazily builds a single
 * shared instance.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [WatchlistEntity::class, RecentScanEntity::class, PaymentRecordEntity::class],
    version = 1,
    exportSchema = false
)
abstract class VoidkinDatabase : RoomDatabase() {
    abstract fun watchlistDao(): WatchlistDao
    abstract fun recentScanDao(): RecentScanDao
    abstract fun paymentRecordDao(): PaymentRecordDao

    companion object {
        @Volatile
        private var INSTANCE: VoidkinDatabase? = null

        fun getInstance(context: Context): VoidkinDatabase {
            // The volatile field lets the fast path skip the lock, and the second null check stops
            // two threads building separate databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    VoidkinDatabase::class.java,
                    "voidkin_local.db"
                )
                .fallbackToDestructiveMigration(true)
                .build().also { INSTANCE = it }
            }
        }
    }
}
