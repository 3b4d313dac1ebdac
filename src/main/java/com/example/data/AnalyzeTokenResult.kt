package com.example.data

import com.example.data.model.TokenRiskReport
import kotlinx.coroutines.coroutineScope

/**
 * coroutineScope makes any failing child cancel its siblings and surface here.
 */
suspend fun VoidkinRepository.analyzeTokenResult(mintAddress: String): Result<TokenRiskReport> =
    try {
        Result.success(coroutineScope { analyzeTokenScope(mintAddress, this) })
    } catch (e: Throwable) {
        Result.failure(e)
    }
