/*
 * Stores the user's profile settings and wallet connection in a Preferences DataStore and exposes
 * them as one UserProfile stream. profileFlow reads the store, substitutes defaults for absent or
 * blank values, and re-emits after every edit. Each setter runs a single edit transaction that
 * changes only its own keys. saveWalletConnection writes the wallet fields together, and
 * clearWalletConnection removes them together.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.model.UserProfile
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Shared Preferences DataStore instance for Voidkin profile preferences.
 */
val Context.voidkinDataStore: DataStore<Preferences> by preferencesDataStore(name = "voidkin_profile_prefs")

class ProfilePreferencesRepository(private val context: Context) {

    // Key names are the identifiers stored on disk, so renaming one leaves values stored under the
    // old name unread.
    private object Keys {
        val PROFILE_NAME = stringPreferencesKey("profile_name")
        val AVATAR_URI = stringPreferencesKey("avatar_uri")
        val AVATAR_PRESET = intPreferencesKey("avatar_preset")
        val PREFER_USDC = booleanPreferencesKey("prefer_usdc_settlement")
        val PRICE_ALERTS = booleanPreferencesKey("price_liquidity_alerts")
        val HAPTIC_FEEDBACK = booleanPreferencesKey("haptic_feedback")
        val DEFAULT_CURRENCY = stringPreferencesKey("default_currency")
        val WALLET_ADDRESS = stringPreferencesKey("wallet_address")
        val WALLET_PROVIDER = stringPreferencesKey("wallet_provider")
        val WALLET_AUTH_TOKEN = stringPreferencesKey("wallet_auth_token")
        val IS_WATCH_ONLY = booleanPreferencesKey("is_watch_only")
    }

    // catch sits before map, so an IOException from reading yields empty preferences, and map then
    // builds an all-defaults profile. That profile has the fixed default name, preset 0, USDC
    // settlement, alerts and haptics on, currency USD, no wallet, and isWatchOnly false.
    val profileFlow: Flow<UserProfile> = context.voidkinDataStore.data
        .catch { exception ->
            // Read failures fall back to empty preferences; anything else is rethrown
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            UserProfile(
                name = preferences[Keys.PROFILE_NAME]?.takeIf { it.isNotBlank() } ?: "Seeker Explorer",
                avatarUri = preferences[Keys.AVATAR_URI]?.takeIf { it.isNotBlank() },
                avatarPreset = preferences[Keys.AVATAR_PRESET] ?: 0,
                preferUsdcSettlement = preferences[Keys.PREFER_USDC] ?: true,
                priceLiquidityAlerts = preferences[Keys.PRICE_ALERTS] ?: true,
                hapticFeedback = preferences[Keys.HAPTIC_FEEDBACK] ?: true,
                defaultCurrency = preferences[Keys.DEFAULT_CURRENCY] ?: "USD",
                walletAddress = preferences[Keys.WALLET_ADDRESS]?.takeIf { it.isNotBlank() },
                walletProvider = preferences[Keys.WALLET_PROVIDER]?.takeIf { it.isNotBlank() },
                walletAuthToken = preferences[Keys.WALLET_AUTH_TOKEN]?.takeIf { it.isNotBlank() },
                isWatchOnly = preferences[Keys.IS_WATCH_ONLY] ?: false
            )
        }

    // The name is trimmed, and an all-whitespace name is stored as the default name. A null or
    // blank avatarUri removes the key, so profileFlow reports no avatar.
    suspend fun updateProfileIdentity(name: String, avatarUri: String?, avatarPreset: Int) {
        context.voidkinDataStore.edit { prefs ->
            prefs[Keys.PROFILE_NAME] = name.trim().ifEmpty { "Seeker Explorer" }
            if (avatarUri.isNullOrBlank()) {
                prefs.remove(Keys.AVATAR_URI)
            } else {
                prefs[Keys.AVATAR_URI] = avatarUri
            }
            prefs[Keys.AVATAR_PRESET] = avatarPreset
        }
    }

    // Only this key changes; if it was never set, profileFlow reads it as true.
    suspend fun setPreferUsdcSettlement(enabled: Boolean) {
        context.voidkinDataStore.edit { prefs ->
            prefs[Keys.PREFER_USDC] = enabled
        }
    }

    suspend fun setPriceLiquidityAlerts(enabled: Boolean) {
        context.voidkinDataStore.edit { prefs ->
            prefs[Keys.PRICE_ALERTS] = enabled
        }
    }

    suspend fun setHapticFeedback(enabled: Boolean) {
        context.voidkinDataStore.edit { prefs ->
            prefs[Keys.HAPTIC_FEEDBACK] = enabled
        }
    }

    // The code is stored as given with no check, and profileFlow falls back to USD only when the
    // key is absent.
    suspend fun setDefaultCurrency(currencyCode: String) {
        context.voidkinDataStore.edit { prefs ->
            prefs[Keys.DEFAULT_CURRENCY] = currencyCode
        }
    }

    // The address is trimmed but the provider is stored as given. A null or blank authToken
    // removes any token kept from an earlier connection instead of leaving it in place.
    suspend fun saveWalletConnection(address: String, provider: String, isWatchOnly: Boolean, authToken: String? = null) {
        context.voidkinDataStore.edit { prefs ->
            prefs[Keys.WALLET_ADDRESS] = address.trim()
            prefs[Keys.WALLET_PROVIDER] = provider
            prefs[Keys.IS_WATCH_ONLY] = isWatchOnly
            if (authToken.isNullOrBlank()) {
                prefs.remove(Keys.WALLET_AUTH_TOKEN)
            } else {
                prefs[Keys.WALLET_AUTH_TOKEN] = authToken
            }
        }
    }

    // Removing all four keys makes profileFlow report no address, provider or token, and
    // isWatchOnly false.
    suspend fun clearWalletConnection() {
        context.voidkinDataStore.edit { prefs ->
            prefs.remove(Keys.WALLET_ADDRESS)
            prefs.remove(Keys.WALLET_PROVIDER)
            prefs.remove(Keys.WALLET_AUTH_TOKEN)
            prefs.remove(Keys.IS_WATCH_ONLY)
        }
    }
}
