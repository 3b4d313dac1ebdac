/*
 * Closed set of wallet-connect results: connected with base58 key, auth token and provider label,
 * no wallet found, or failure.
 */
package com.example.data.wallet

sealed interface MwaConnectOutcome {
    data class Connected(
        val publicKeyBase58: String,
        val authToken: String,
        val providerLabel: String,
    ) : MwaConnectOutcome

    data class NoWalletFound(val message: String) : MwaConnectOutcome

    data class Failure(val message: String) : MwaConnectOutcome
}
