/*
 * Turns free-form scan input into either a token mint address or a Solana Pay request, and builds
 * Solana Pay URIs and swap URLs in the other direction. `parseScanInput` tries its checks in a
 * fixed order, and the first one that matches returns. Input that starts with `solana:` is handed
 * to `parseSolanaPayUri`. The two builders format amounts the same way, and the Solana Pay builder
 * percent-encodes its text through `encode`. The object holds no mutable state; only the two
 * compiled regexes are shared.
 */
package com.example.util

import android.net.Uri
import com.example.data.model.ParsedSolanaPayRequest
import com.example.data.model.SolanaTokens
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object SolanaPayParser {
    private val BASE58_REGEX = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$")
    /**
     * The lookarounds stop a match from being cut out of a longer Base58 run, so a 50-character
     * run yields no match at all rather than its first 44 characters.
     */
    private val BASE58_EMBEDDED = Regex("(?<![1-9A-HJ-NP-Za-km-z])[1-9A-HJ-NP-Za-km-z]{32,44}(?![1-9A-HJ-NP-Za-km-z])")

    /** Fast local validation of a single Base58 pubkey */
    fun isValidSolanaAddress(input: String): Boolean {
        // Trims before matching, so padded input passes while the caller keeps the untrimmed
        // string.
        return BASE58_REGEX.matches(input.trim())
    }

    /** Master parsing engine that interprets anything passed into the scan input field */
    fun parseScanInput(raw: String): ScanInputResult {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return ScanInputResult.Invalid("Paste a Solana token address, URL, or Solana Pay link.")
        }

        // 1. Direct Base58 Token Mint address
        if (isValidSolanaAddress(trimmed)) {
            return ScanInputResult.TokenMint(trimmed)
        }

        // 2. Quick Select token symbols, matched case-insensitively
        val matchedToken = SolanaTokens.quickSelectTokens.find { 
            it.symbol.equals(trimmed, ignoreCase = true) 
        }
        if (matchedToken != null) {
            return ScanInputResult.TokenMint(matchedToken.mintAddress)
        }

        // 3. solana: Solana Pay Transfer/QR URI
        if (trimmed.startsWith("solana:", ignoreCase = true)) {
            val parsedPay = parseSolanaPayUri(trimmed)
            return if (parsedPay != null) {
                ScanInputResult.SolanaPay(parsedPay)
            } else {
                ScanInputResult.Invalid("Unrecognized Solana Pay URI format.")
            }
        }

        // 4. Web URLs containing address query parameters or path segments
        if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            // If parsing throws, `uri` is null, the query and path checks do nothing, and control
            // falls through to step 5.
            val uri = runCatching { Uri.parse(trimmed) }.getOrNull()

            // Check well-known query parameters; the first one present wins
            val possibleQueryAddr = listOf("outputMint", "mint", "token", "address", "contract")
                .asSequence()
                .mapNotNull { uri?.getQueryParameter(it) }
                .firstOrNull()
                ?.trim()
            
            if (possibleQueryAddr != null && isValidSolanaAddress(possibleQueryAddr)) {
                return ScanInputResult.TokenMint(possibleQueryAddr)
            }

            // Check URL path segments, last segment first
            uri?.pathSegments?.asReversed()?.forEach { segment ->
                // Also try the part after a "-" prefix, e.g. "SOL-{Mint}"
                val cleanSeg = segment.substringAfter("-").trim()
                if (isValidSolanaAddress(segment)) return ScanInputResult.TokenMint(segment)
                if (isValidSolanaAddress(cleanSeg)) return ScanInputResult.TokenMint(cleanSeg)
            }
        }

        // 5. Fallback: search for an address embedded anywhere in the input
        val embeddedAddr = BASE58_EMBEDDED.find(trimmed)?.value
        if (embeddedAddr != null && isValidSolanaAddress(embeddedAddr)) {
            return ScanInputResult.TokenMint(embeddedAddr)
        }

        return ScanInputResult.Invalid("Could not find a valid Solana address (32–44 Base58 characters).")
    }

    /** Solana Pay specification Scan/URL decoder, e.g. solana:[recipient]?amount=0.1&label=Coffee */
    fun parseSolanaPayUri(rawUri: String): ParsedSolanaPayRequest? {
        val trimmed = rawUri.trim()
        if (!trimmed.startsWith("solana:", ignoreCase = true)) return null

        // Extract parts: "solana:" prefix and optional "//"
        val noScheme = trimmed.substringAfter(":").removePrefix("//")
        // With no "?", the whole remainder is the recipient.
        val recipient = noScheme.substringBefore("?").trim()

        if (!isValidSolanaAddress(recipient)) return null

        // Parse query parameters
        val queryString = noScheme.substringAfter("?", "")
        val params = mutableMapOf<String, String>()
        
        if (queryString.isNotEmpty()) {
            queryString.split("&").forEach { pair ->
                val eqIndex = pair.indexOf('=')
                // Pairs with no '=' or an empty key are dropped, and a repeated key keeps its last
                // value; keys are lowercased, so AMOUNT=1 is still read.
                if (eqIndex > 0) {
                    val key = Uri.decode(pair.substring(0, eqIndex)).lowercase()
                    val value = Uri.decode(pair.substring(eqIndex + 1))
                    params[key] = value
                }
            }
        }

        // Mapped fields according to the Solana Pay spec
        val parsedAmount = params["amount"]?.toDoubleOrNull()
        val splMint = params["spl-token"]?.takeIf { isValidSolanaAddress(it) }
        val lbl = params["label"]?.takeIf { it.isNotBlank() }
        val msg = params["message"]?.takeIf { it.isNotBlank() }
        val mem = params["memo"]?.takeIf { it.isNotBlank() }

        return ParsedSolanaPayRequest(
            recipient = recipient,
            amount = parsedAmount,
            splTokenMint = splMint,
            label = lbl,
            message = msg,
            memo = mem,
            rawUri = trimmed
        )
    }

    /**
     * Parameters are always emitted in the order amount, spl-token, label, message, memo; the
     * recipient is trimmed but neither validated nor encoded.
     */
    fun buildSolanaPayUri(
        recipient: String,
        amount: Double?,
        splTokenMint: String? = "",
        label: String? = null,
        message: String? = null,
        memo: String? = null
    ): String {
        val sb = StringBuilder("solana:").append(recipient.trim())
        val queryParams = mutableListOf<String>()

        // Amount formatting, with trailing zeros removed
        if (amount != null && amount > 0.0) {
            // Locale.US forces a '.' separator; 0.1 formats as "0.100000000" and ends as "0.1",
            // while 2.0 becomes "2." and then "2".
            val cleanAmount = String.format(Locale.US, "%.9f", amount).trimEnd('0').trimEnd('.')
            queryParams.add("amount=$cleanAmount")
        }

        if (!splTokenMint.isNullOrBlank() && splTokenMint != "") {
            queryParams.add("spl-token=${encode(splTokenMint)}")
        }
        if (!label.isNullOrBlank()) {
            queryParams.add("label=${encode(label.trim())}")
        }
        if (!message.isNullOrBlank()) {
            queryParams.add("message=${encode(message.trim())}")
        }
        if (!memo.isNullOrBlank()) {
            queryParams.add("memo=${encode(memo.trim())}")
        }

        // The "?" is added only when at least one parameter exists.
        if (queryParams.isNotEmpty()) {
            sb.append("?").append(queryParams.joinToString("&"))
        }
        return sb.toString()
    }

    /**
     * An empty `inputMint` gives ".../swap/-{output}"; the dash-joined path segment is the same
     * form that `parseScanInput` splits on "-".
     */
    fun buildJupiterSwapUrl(outputMint: String, inputMint: String = "", amount: Double? = null): String {
        // Construct https://jup.ag/swap/[input]-[output]
        val baseUrl = "https://jup.ag/swap/$inputMint-$outputMint"
        if (amount != null && amount > 0.0) {
            val cleanAmount = String.format(Locale.US, "%.9f", amount).trimEnd('0').trimEnd('.')
            return "$baseUrl?inAmount=$cleanAmount"
        }
        return baseUrl
    }

    /**
     * A literal "+" is first encoded as %2B, so the replace touches only spaces, and `Uri.decode`
     * in `parseSolanaPayUri` turns %20 back into a space.
     */
    private fun encode(value: String): String {
        // Percent-encode as UTF-8, using %20 instead of + for spaces
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }
}
