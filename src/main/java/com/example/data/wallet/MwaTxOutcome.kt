/*
 * Closed set of transaction-send results; a sent result carries the base58 signature and an auth
 * token that may be null.
 */
package com.example.data.wallet

sealed interface MwaTxOutcome {
    data class Sent(
        val signatureBase58: String,
        val updatedAuthToken: String?,
    ) : MwaTxOutcome

    data class NoWalletFound(val message: String) : MwaTxOutcome

    data class Failure(val message: String) : MwaTxOutcome
}
