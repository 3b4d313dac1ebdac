/*
 * Holds a user's display, alert, currency and wallet settings as one immutable value whose
 * defaults describe a profile with no wallet data.
 */
package com.example.data.model

/**
 * Every parameter has a default, so UserProfile() builds with no arguments, and copy() replaces
 * single fields.
 */
data class UserProfile(
    val name: String = "Seeker Explorer",
    val avatarUri: String? = null,
    val avatarPreset: Int = 0,
    val preferUsdcSettlement: Boolean = true,
    val priceLiquidityAlerts: Boolean = true,
    val hapticFeedback: Boolean = true,
    val defaultCurrency: String = "USD",
    val walletAddress: String? = null,
    val walletProvider: String? = null,
    val walletAuthToken: String? = null,
    val isWatchOnly: Boolean = false
)
