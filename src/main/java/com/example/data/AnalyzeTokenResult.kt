/*
 * Runs the token risk analysis in its own coroutine scope and turns any thrown error, cancellation
 * included, into a failed Result.
 */
package com.example.data

import com.example.data.model.TokenRiskReport
import kotlinx.coroutines.coroutineScope

suspend fun VoidkinRepository.analyzeTokenResult(mintAddress: String): Result<TokenRiskReport> =
    try {
        Result.success(coroutineScope { analyzeTokenReport(this@analyzeTokenResult, mintAddress) })
    } catch (e: Throwable) {
        Result.failure(e)
    }
