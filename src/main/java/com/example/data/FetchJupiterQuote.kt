/*
 * Asks Jupiter's swap API for a quote to trade an amount given in UI units of one mint into
 * another, and turns the JSON reply into a JupiterQuote. The amount is scaled to atomic units
 * using the input decimals, outAmount is scaled back using the output decimals, and route labels
 * are collected from routePlan. Any exception from validation, HTTP status or JSON parsing is
 * caught by runCatching and returned as a failed Result.
 */
package com.example.data

import com.example.data.model.JupiterQuote
import com.example.data.remote.ApiConfig
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.roundToLong

suspend fun CoroutineScope.fetchJupiterQuote(
    amountUi: Double,
    inputMint: String,
    outputMint: String,
    inputDecimals: Int,
    repository: VoidkinRepository,
    slippageBps: Int,
    outputDecimals: Int
): Result<JupiterQuote> = runCatching {
    if (amountUi <= 0.0) error("Amount must be greater than zero.")
    if (inputMint == outputMint) error("Input and output token must be different.")

    val scale = 10.0.pow(inputDecimals)
    // For example, 1.5 with 6 decimals gives 1,500,000. An amount that rounds to 0 is raised to 1,
    // so the request never asks for zero.
    val amountRaw = (amountUi * scale).roundToLong().coerceAtLeast(1L)
    val resp = repository.jupiterSwapApi.getQuote(
        inputMint = inputMint,
        outputMint = outputMint,
        amount = amountRaw.toString(),
        slippageBps = slippageBps,
        apiKey = ApiConfig.jupiterApiKey
    )
    if (!resp.isSuccessful) {
        val detail = resp.errorBody()?.string().orEmpty().take(120)
        // 401 and 403 get a key-specific message instead of the generic message that carries the
        // truncated error body.
        if (resp.code() == 401 || resp.code() == 403) {
            error("Jupiter API key required or invalid. Configure JUPITER_API_KEY in the AI Studio Secrets panel.")
        }
        error("Jupiter quote failed (HTTP ${resp.code()}): $detail")
    }
    val body = resp.body()?.string() ?: error("Empty Jupiter quote response")
    val json = JSONObject(body)
    val outAmountRaw = json.optString("outAmount")
    if (outAmountRaw.isBlank()) error("Missing outAmount")

    val outAmount = outAmountRaw.toDoubleOrNull() ?: 0.0
    val outAmountUi = outAmount / 10.0.pow(outputDecimals)
    // priceImpactPct is multiplied by 100, so 0.0012 becomes 0.12. A missing or non-numeric value
    // leaves impact as null.
    val impact = json.optString("priceImpactPct").toDoubleOrNull()?.times(100.0)

    val routeArr = json.optJSONArray("routePlan")
    val labels = mutableListOf<String>()
    if (routeArr != null) {
        for (i in 0 until routeArr.length()) {
            val label = routeArr.optJSONObject(i)
                ?.optJSONObject("swapInfo")
                ?.optString("label")
                ?.takeIf { it.isNotBlank() }
            if (label != null && label !in labels) labels.add(label)
        }
    }
    val route = labels.take(2).joinToString(" → ").ifEmpty { "Jupiter v1" }

    JupiterQuote(
        inputMint = inputMint,
        outputMint = outputMint,
        inAmountAtomic = amountRaw.toString(),
        outAmountAtomic = outAmountRaw,
        outAmountUi = outAmountUi,
        priceImpactPct = impact,
        routeLabel = route,
        slippageBps = slippageBps,
        rawQuoteJson = body
    )
}
