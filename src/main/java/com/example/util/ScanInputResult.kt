/*
 * Outcomes of classifying scanned input: a token mint, a parsed Solana Pay request, or Invalid
 * with a reason.
 */
package com.example.util

import com.example.data.model.ParsedSolanaPayRequest

sealed interface ScanInputResult {
    data class TokenMint(val mintAddress: String) : ScanInputResult
    data class SolanaPay(val request: ParsedSolanaPayRequest) : ScanInputResult
    data class Invalid(val reason: String) : ScanInputResult
}
