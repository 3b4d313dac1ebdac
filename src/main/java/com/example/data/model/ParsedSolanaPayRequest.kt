/*
 * Result of parsing a Solana Pay URI: only recipient and rawUri are required, and every other
 * field defaults to null.
 */
package com.example.data.model

data class ParsedSolanaPayRequest(
    val recipient: String,
    val amount: Double? = null,
    val splTokenMint: String? = null,
    val label: String? = null,
    val message: String? = null,
    val memo: String? = null,
    val rawUri: String
)
