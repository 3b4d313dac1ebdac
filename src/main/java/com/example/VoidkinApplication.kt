/*
 * Holds the app-wide data objects, each built lazily on first access: the database, profile
 * preferences, the wallet manager and the repository. The repository joins the NetworkModule APIs
 * with DAOs taken from the same database, so first touching repository also opens the database.
 */
package com.example

import android.app.Application
import com.example.data.VoidkinRepository
import com.example.data.local.ProfilePreferencesRepository
import com.example.data.local.VoidkinDatabase
import com.example.data.remote.NetworkModule
import com.example.data.wallet.SolanaWalletManager

class VoidkinApplication : Application() {
    // Database singleton instance
    val database: VoidkinDatabase by lazy { VoidkinDatabase.getInstance(this) }

    // Profile preferences repository
    val profilePreferences: ProfilePreferencesRepository by lazy { ProfilePreferencesRepository(this) }

    // Solana wallet manager
    val walletManager: SolanaWalletManager by lazy { SolanaWalletManager(this) }

    // Repository instance
    val repository: VoidkinRepository by lazy {
        // Arguments are positional and must follow VoidkinRepository's constructor order; lazy's
        // default synchronized mode gives one repository per application object.
        VoidkinRepository(
            NetworkModule.coinGeckoProApi,
            NetworkModule.coinGeckoPublicApi,
            NetworkModule.geckoTerminalApi,
            NetworkModule.solanaRpcApi,
            NetworkModule.jupiterSwapApi,
            database.recentScanDao(),
            database.watchlistDao(),
            database.paymentRecordDao()
        )
    }
}
