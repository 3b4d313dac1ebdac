/*
 * Checks the Room DAOs against an in-memory VoidkinDatabase, and ProfilePreferencesRepository
 * against the Robolectric application context. JUnit builds a new instance for each test, so each
 * test gets a fresh empty database, which close() releases afterwards. allowMainThreadQueries is
 * needed because the suspend DAO calls run inside runBlocking on the test thread.
 */
package com.example.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, VoidkinDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * Only the mint and the final timestamp argument change between scans; every other column is
     * fixed filler.
     */
    private fun scan(mint: String, at: Long) = RecentScanEntity(
        mint, "SYM", "Name", null, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, "POOL", "Raydium",
        "REVOKED", "ACTIVE", 10.0, 40.0, "LOW", 12, "ok", at,
    )

    @Test
    fun recentScansUpsertAndListNewestFirst() = runBlocking {
        val dao = db.recentScanDao()
        dao.upsertScan(scan("A", 1))
        dao.upsertScan(scan("B", 2))
        // Upserting mint A again replaces its row rather than adding a third.
        dao.upsertScan(scan("A", 3))
        // With the newer timestamp of 3, A is now listed ahead of B.
        assertEquals(listOf("A", "B"), dao.observeRecentScans().first().map { it.mintAddress })
        dao.clearAllScans()
        assertTrue(dao.observeRecentScans().first().isEmpty())
    }

    @Test
    fun watchlistInsertSnapshotAndRemove() = runBlocking {
        val dao = db.watchlistDao()
        dao.upsertWatchlistItem(WatchlistEntity("M", "SYM", "Name", null, 1.0, 0.5, 100.0, "LOW", 5))
        assertTrue(dao.isWatchlisted("M"))
        assertFalse(dao.isWatchlisted("other"))
        // The null liquidity overwrites the stored 100.0 with null, so the update writes every
        // snapshot column it is given.
        dao.updateWatchlistSnapshot("M", 2.5, -4.0, null, "HIGH")
        val item = dao.observeWatchlist().first().single()
        assertEquals(2.5, item.priceUsd!!, 0.0)
        assertNull(item.liquidityUsd)
        assertEquals("HIGH", item.riskLevel)
        // addedAt stays at 5, so a snapshot update leaves the time the item was added unchanged.
        assertEquals(5L, item.addedAt)
        dao.removeWatchlistItem("M")
        assertFalse(dao.isWatchlisted("M"))
    }

    @Test
    fun paymentsInsertNewestFirstAndUpdateStatus() = runBlocking {
        val dao = db.paymentRecordDao()
        fun record(at: Long) = PaymentRecordEntity(
            direction = "REQUESTED", amountDisplay = 10.0, currency = "EUR", usdcSettlementAmount = 10.8,
            payTokenSymbol = "USDC", recipientAddress = "R", merchantLabel = null, memo = "m",
            solanaPayUri = "solana:R", status = "PENDING", txSignature = null, timestamp = at,
        )
        // insertPayment returns the generated id, which the later lookups and status update use.
        val first = dao.insertPayment(record(100))
        val second = dao.insertPayment(record(200))
        // Listed newest first, so the record with timestamp 200 comes before the one with 100.
        assertEquals(listOf(second, first), dao.observePayments().first().map { it.id })
        // The status update targets one id; the other record keeps PENDING.
        dao.updateStatus(first, "CONFIRMED")
        assertEquals("CONFIRMED", dao.observePayments().first().single { it.id == first }.status)
    }

    @Test
    fun profilePreferencesSaveAndClear() = runBlocking {
        val prefs = ProfilePreferencesRepository(context)
        // The name is stored trimmed, and a blank avatar URI is stored as null.
        prefs.updateProfileIdentity("  Ada  ", "  ", 3)
        prefs.setDefaultCurrency("EUR")
        prefs.setHapticFeedback(false)
        // The address is stored trimmed, and the auth token is kept for a signing wallet.
        prefs.saveWalletConnection(" Addr1 ", "Phantom", isWatchOnly = false, authToken = "tok")
        var profile = prefs.profileFlow.first()
        assertEquals("Ada", profile.name)
        assertNull(profile.avatarUri)
        assertEquals(3, profile.avatarPreset)
        assertEquals("EUR", profile.defaultCurrency)
        assertFalse(profile.hapticFeedback)
        assertEquals("Addr1", profile.walletAddress)
        assertEquals("Phantom", profile.walletProvider)
        assertEquals("tok", profile.walletAuthToken)

        // Saving a watch-only connection without a token clears the earlier token.
        prefs.saveWalletConnection("Addr2", "Watch Address", isWatchOnly = true)
        assertNull(prefs.profileFlow.first().walletAuthToken)
        // Clearing removes only the wallet fields and the watch-only flag; the identity set
        // earlier survives.
        prefs.clearWalletConnection()
        profile = prefs.profileFlow.first()
        assertNull(profile.walletAddress)
        assertNull(profile.walletProvider)
        assertFalse(profile.isWatchOnly)
        assertEquals("Ada", profile.name)
    }
}
