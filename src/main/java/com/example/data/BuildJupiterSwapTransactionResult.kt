/*
 * Builds a swap transaction by posting a Jupiter quote's raw JSON to the Jupiter swap API. It
 * returns the base64-free swapTransaction string as given, or a failed Result for any HTTP,
 * parsing or lookup error.
 */
package com.example.data

import com.example.data.model.JupiterQuote
import com.example.data.remote.ApiConfig
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun VoidkinRepository.buildJupiterSwapTransactionResult(
    destinationOwnerAddress: String?,
    userPublicKey: String,
    quote: JupiterQuote
): Result<String> =
    try {
        // Only look up a separate destination account when sending to another owner
        val destinationTokenAccount = if (
            !destinationOwnerAddress.isNullOrBlank() && destinationOwnerAddress != userPublicKey
        ) {
            // A null or blank lookup result leaves destinationTokenAccount out of the request
            // body, so output goes to the user.
            findOwnerTokenAccount(destinationOwnerAddress, quote.outputMint)
        } else {
            null
        }

        val body = JSONObject().apply {
            put("userPublicKey", userPublicKey)
            // Re-parsing the raw quote nests it as a JSON object rather than a string; malformed
            // quote JSON throws here and becomes a failure.
            put("quoteResponse", JSONObject(quote.rawQuoteJson))
            put("wrapAndUnwrapSol", true)
            put("dynamicComputeUnitLimit", true)
            put("prioritizationFeeLamports", "auto")
            if (!destinationTokenAccount.isNullOrBlank()) {
                put("destinationTokenAccount", destinationTokenAccount)
            }
        }

        val response = jupiterSwapApi.buildSwapTransaction(
            body.toString().toRequestBody(jsonMediaType),
            ApiConfig.jupiterApiKey
        )
        if (!response.isSuccessful) {
            // 401 and 403 get a key-specific message; other failing codes report at most 120
            // characters of the error body.
            if (response.code() == 401 || response.code() == 403) {
                error("Jupiter API key required or invalid. Configure JUPITER_API_KEY in the Secrets panel.")
            }
            val text = response.errorBody()?.string().orEmpty().take(120)
            error("Jupiter swap build failed (HTTP ${response.code()}): $text")
        }
        val text = response.body()?.string().orEmpty()
        val json = JSONObject(text)
        val transaction = json.optString("swapTransaction")
        // A successful HTTP response with a missing or blank swapTransaction field is still
        // treated as a failure.
        if (transaction.isBlank()) error("Jupiter did not return a swapTransaction")
        Result.success(transaction)
    } catch (t: Throwable) {
        Result.failure(t)
    }
