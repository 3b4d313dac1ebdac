/*
 * Closed set of wallet-launch results; callers can match all three exhaustively, and the no-wallet
 * case's web URL may be null.
 */
package com.example.data.wallet

sealed interface WalletLaunchResult {
    data class Launched(val message: String) : WalletLaunchResult

    data class NoWalletFound(
        val fallbackWebUrl: String?,
        val message: String,
    ) : WalletLaunchResult

    data class Error(val message: String) : WalletLaunchResult
}
