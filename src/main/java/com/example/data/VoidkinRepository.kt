/*
 * Gathers token, price, wallet and payment data from CoinGecko, GeckoTerminal, Solana JSON-RPC and
 * local DAOs, and exposes it as suspend functions and flows. Public suspend entry points switch to
 * the IO dispatcher, and several hand off to top-level functions that receive this repository and
 * call back into its internal fetchers. Each fetcher builds a request and sends it through one of
 * two transport helpers, which try a configured endpoint first and then a public one. It then
 * parses the JSON by hand, so missing fields, bad responses and exceptions become null, zero or
 * empty instead of propagating. The repository holds no mutable state of its own; watchlist, scans
 * and payments live behind the DAOs.
 */
package com.example.data

import com.example.data.local.PaymentRecordDao
import com.example.data.local.PaymentRecordEntity
import com.example.data.local.RecentScanDao
import com.example.data.local.RecentScanEntity
import com.example.data.local.WatchlistDao
import com.example.data.local.WatchlistEntity
import com.example.data.model.AuthorityStatus
import com.example.data.model.JupiterQuote
import com.example.data.model.PaymentDirection
import com.example.data.model.PaymentStatus
import com.example.data.model.SolanaTokens
import com.example.data.model.TokenRiskReport
import com.example.data.model.WalletHolding
import com.example.data.remote.ApiConfig
import com.example.data.remote.CoinGeckoApi
import com.example.data.remote.GeckoTerminalApi
import com.example.data.remote.JupiterSwapApi
import com.example.data.remote.SolanaRpcApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import kotlin.math.pow

/**
 * Single source of truth for the app.
 *
 * Combines:
 * - CoinGecko (fiat exchange rates, token prices, contract info) — Pro API when configured, public API as fallback
 * - GeckoTerminal (on-chain token and pool data)
 * - Jupiter (swap quotes, swap transactions)
 * - Solana JSON-RPC (contract data: mint/freeze authority, holders, balances)
 * - Local Room (watchlist, recent scans, payments)
 */
class VoidkinRepository(
    private val coinGeckoProApi: CoinGeckoApi,
    private val coinGeckoPublicApi: CoinGeckoApi,
    private val geckoTerminalApi: GeckoTerminalApi,
    private val solanaRpcApi: SolanaRpcApi,
    internal val jupiterSwapApi: JupiterSwapApi,
    internal val recentScanDao: RecentScanDao,
    internal val watchlistDao: WatchlistDao,
    private val paymentRecordDao: PaymentRecordDao,
) {
    /**
     * These are the DAO flows passed through unchanged, so collectors see exactly what the DAOs
     * emit, with no mapping or caching here.
     */
    val recentScans: Flow<List<RecentScanEntity>> = recentScanDao.observeRecentScans()
    val watchlist: Flow<List<WatchlistEntity>> = watchlistDao.observeWatchlist()
    val payments: Flow<List<PaymentRecordEntity>> = paymentRecordDao.observePayments()

    /**
     * This is shared by every Solana RPC body built here. It is internal so that code outside the
     * class in this module can encode request bodies the same way.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // ── Transport helpers ─────────────────────────────────────────────────

    /**
     * Runs [block] against the CoinGecko Pro API when it is configured and returns a
     * successful response from it; otherwise (or on failure) runs it against the public API.
     */
    private suspend fun callCoinGecko(block: suspend (CoinGeckoApi) -> Response<ResponseBody>): Response<ResponseBody> {
        // An exception or non-2xx response from Pro is swallowed and the public API is tried. An
        // exception from the public call is not caught here, so callers wrap this helper in
        // runCatching.
        if (ApiConfig.isCoinGeckoProConfigured()) {
            val proResp = runCatching { block(coinGeckoProApi) }.getOrNull()
            if (proResp != null && proResp.isSuccessful) return proResp
        }
        return block(coinGeckoPublicApi)
    }

    /**
     * Posts a JSON-RPC payload to the active Solana RPC endpoint. If that fails or returns an
     * error, the request is retried once against the public mainnet endpoint.
     */
    private suspend fun postSolanaRpc(payload: JSONObject): JSONObject? {
        // The payload is serialized once so the identical body can be re-sent to the fallback
        // endpoint.
        val bodyStr = payload.toString()
        val primaryUrl = ApiConfig.activeSolanaRpcUrl

        val primary = runCatching {
            val response = solanaRpcApi.postRpc(primaryUrl, bodyStr.toRequestBody(jsonMediaType))
            // A non-2xx status, an empty body, unparsable JSON or a thrown network error all
            // collapse to null through runCatching.
            if (response.isSuccessful) response.body()?.string()?.let { JSONObject(it) } else null
        }.getOrNull()

        // A JSON-RPC error object counts as a failure even over HTTP 200, so it also triggers the
        // fallback.
        if (primary != null && !primary.has("error")) return primary
        // When the active URL already is the public one, nothing is retried. The primary result is
        // returned as is, possibly null or carrying an "error" field.
        if (primaryUrl == ApiConfig.publicSolanaRpcUrl) return primary

        return runCatching {
            val response = solanaRpcApi.postRpc(
                ApiConfig.publicSolanaRpcUrl,
                bodyStr.toRequestBody(jsonMediaType),
            )
            // The fallback result is returned whether or not it contains an "error" field, so
            // callers still check for the fields they need.
            if (response.isSuccessful) response.body()?.string()?.let { JSONObject(it) } else null
        }.getOrNull()
    }

    // ── Fiat exchange rates (CoinGecko) ──────────────────────────────────

    /**
     * Fetches spot rates for USDC denominated in every supported fiat currency through CoinGecko.
     *
     * Returned as a map of currency code → units of that fiat per 1 USDC.
     * Includes "USDC" → 1.0 and a "USD" → 1.0 fallback when USD is missing.
     */
    suspend fun fetchUsdcFiatRates(): Result<Map<String, Double>> = withContext(Dispatchers.IO) {
        runCatching {
            // Every supported currency is requested in one call. Duplicate gecko keys are sent
            // once, but each currency option sharing a key still reads it in the loop below.
            val currencies = SolanaTokens.supportedFiatCurrencies
            val vsCurrencies = currencies.map { it.geckoKey }.distinct().joinToString(",")
            val response = callCoinGecko { it.fetchUsdcFiatRatesResp(vsCurrencies) }
            if (!response.isSuccessful) {
                // Throwing inside runCatching turns an HTTP failure into Result.failure rather
                // than an empty map.
                throw IllegalStateException("CoinGecko HTTP ${response.code()}")
            }
            // A missing body becomes an empty string, and the JSONObject constructor then throws,
            // which also ends up as Result.failure.
            val raw = response.body()?.string().orEmpty()
            val obj = JSONObject(raw)
            val usdcObj = obj.optJSONObject("usd-coin")
                ?: throw IllegalStateException("Missing usd-coin rate")
            val rates = linkedMapOf<String, Double>()
            for (option in currencies) {
                // Missing keys yield NaN. NaN, zero and negative rates are dropped, so a currency
                // absent from the map means "no usable rate". For example, a gecko key returning
                // 0.92 stores rates[code] = 0.92, while 0.0 stores nothing.
                val value = usdcObj.optDouble(option.geckoKey, Double.NaN)
                if (!value.isNaN() && value > 0.0) rates[option.code] = value
            }
            // Passthrough identities
            rates["USDC"] = 1.0
            // "USD" falls back to 1.0 only when CoinGecko gave no usable USD rate; a real USD
            // quote is kept.
            if (rates["USD"] == null) rates["USD"] = 1.0
            rates
        }
    }

    // ── Jupiter swap ──────────────────────────────────────────────────────

    /**
     * Runs through the top-level fetchJupiterQuote, which checks the amounts, converts them to
     * base units and reads the price impact and route.
     */
    suspend fun fetchJupiterQuote(
        inputMint: String,
        inputDecimals: Int,
        outputMint: String,
        outputDecimals: Int,
        inputAmountUi: Double,
        slippageBps: Int = 50,
    ): Result<JupiterQuote> = withContext(Dispatchers.IO) {
        // Inside withContext, this is the CoroutineScope, so the call resolves to the top-level
        // function rather than recursing into this member. Its arguments follow that function's
        // own parameter order, with the repository passed in for it to call back.
        this.fetchJupiterQuote(inputAmountUi, inputMint, outputMint, inputDecimals, this@VoidkinRepository, slippageBps, outputDecimals)
    }

    /** Runs through buildJupiterSwapTransactionResult, which sends the quote as Jupiter returned it. */
    suspend fun buildJupiterSwapTransaction(
        quote: JupiterQuote,
        userPublicKey: String,
        destinationOwner: String? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        // The work runs on the IO dispatcher, and the arguments are passed in the order the
        // top-level builder declares them.
        buildJupiterSwapTransactionResult(destinationOwner, userPublicKey, quote)
    }

    /**
     * Runs through analyzeTokenReport, which also stores the scan in Recent Scans and refreshes a
     * watchlisted token's snapshot.
     */
    suspend fun analyzeToken(mintAddress: String): Result<TokenRiskReport> = withContext(Dispatchers.IO) {
        // The Result comes straight from analyzeTokenResult, so this wrapper adds no extra error
        // handling.
        analyzeTokenResult(mintAddress)
    }

    /** Runs through fetchWalletHoldingsFor: SOL and every SPL token held, valued in USD, most valuable first. */
    suspend fun fetchWalletHoldings(ownerAddress: String): Result<List<WalletHolding>> = withContext(Dispatchers.IO) {
        // runCatching turns any exception thrown while loading holdings into Result.failure
        // instead of propagating it.
        runCatching { fetchWalletHoldingsFor(ownerAddress) }
    }

    // ── Watchlist ─────────────────────────────────────────────────────────

    suspend fun toggleWatchlist(report: TokenRiskReport): Boolean {
        // The return value is the new state: true when the token was just added, false when it was
        // removed.
        val existing = watchlistDao.isWatchlisted(report.mintAddress)
        return if (existing) {
            watchlistDao.removeWatchlistItem(report.mintAddress)
            false
        } else {
            // The entry stores a snapshot of the report's price, liquidity and risk-level name at
            // the time it is added. Later changes come only from code that rewrites it.
            watchlistDao.upsertWatchlistItem(
                WatchlistEntity(
                    mintAddress       = report.mintAddress,
                    symbol            = report.symbol,
                    name              = report.name,
                    logoUrl           = report.logoUrl,
                    priceUsd          = report.priceUsd,
                    priceChange24hPct = report.priceChange24hPct,
                    liquidityUsd      = report.liquidityUsd,
                    riskLevel         = report.riskLevel.name,
                ),
            )
            true
        }
    }

    suspend fun removeFromWatchlist(mintAddress: String) {
        // Removing a mint that is not watchlisted is left to the DAO to handle.
        watchlistDao.removeWatchlistItem(mintAddress)
    }

    suspend fun clearRecentScans() {
        // This clears every stored scan, not just those of one token.
        recentScanDao.clearAllScans()
    }

    // ── Payment records ───────────────────────────────────────────────────

    suspend fun recordPayment(
        direction: PaymentDirection,
        amountDisplay: Double,
        currencyDisplay: String,
        usdcSettlementAmount: Double,
        settlementTokenSymbol: String,
        recipientAddress: String,
        merchantLabel: String?,
        memo: String?,
        solanaPayUri: String,
        status: PaymentStatus,
        txSignature: String? = null,
    ): Long = paymentRecordDao.insertPayment(
        PaymentRecordEntity(
            direction            = direction.name,
            amountDisplay        = amountDisplay,
            currency             = currencyDisplay,
            usdcSettlementAmount = usdcSettlementAmount,
            payTokenSymbol       = settlementTokenSymbol,
            recipientAddress     = recipientAddress,
            merchantLabel        = merchantLabel?.takeIf { it.isNotBlank() },
            memo                 = memo?.takeIf { it.isNotBlank() },
            solanaPayUri         = solanaPayUri,
            status               = status.name,
            txSignature          = txSignature,
        ),
    )

    suspend fun markPaymentStatus(id: Long, status: PaymentStatus) {
        // The status is stored by enum name, matching how recordPayment writes it, so
        // PaymentStatus names must stay stable for existing rows to keep their meaning.
        paymentRecordDao.updateStatus(id, status.name)
    }

    /**
     * Runs through the top-level fetchTokenPriceUsd: stablecoins at 1.0, then CoinGecko's contract
     * price, then the top-pool price.
     */
    suspend fun fetchTokenPriceUsd(mintAddress: String): Double? = withContext(Dispatchers.IO) {
        // As with the Jupiter quote, this resolves to the top-level function because this is the
        // coroutine scope; the repository is passed for it to call back into.
        this.fetchTokenPriceUsd(mintAddress, this@VoidkinRepository)
    }

    // ── On-chain token & pool data (CoinGecko Pro on-chain, GeckoTerminal fallback) ──

    /**
     * Loads token attributes plus its pools; the pool with the highest USD reserve supplies
     * the pool name, address, DEX name and 24h price change.
     */
    internal suspend fun fetchOnChainTokenPools(mint: String): GeckoTerminalData? {
        val rawBody = runCatching {
            // The Pro on-chain endpoint is tried first only when configured. A blank or failed Pro
            // body falls through to GeckoTerminal, which returns the same token-with-pools JSON
            // shape.
            val proBody = if (ApiConfig.isCoinGeckoProConfigured()) {
                val response = coinGeckoProApi.getOnChainSolanaTokenWithPools(mint)
                if (response.isSuccessful) response.body()?.string()?.takeIf { it.isNotBlank() } else null
            } else {
                null
            }
            proBody ?: run {
                val response = geckoTerminalApi.getSolanaTokenWithPools(mint)
                if (response.isSuccessful) response.body()?.string() else null
            }
        }.getOrNull() ?: return null

        return runCatching {
            val root = JSONObject(rawBody)
            // Without data.attributes there is nothing to report, so the whole result is null even
            // if pools were included.
            val attrs = root.optJSONObject("data")?.optJSONObject("attributes") ?: return@runCatching null
            val included = root.optJSONArray("included")

            var poolName: String? = null
            var poolAddress: String? = null
            var dexName: String? = null
            var bestReserve: Double? = null
            var poolChange24h: Double? = null

            if (included != null && included.length() > 0) {
                for (i in 0 until included.length()) {
                    val item = included.optJSONObject(i) ?: continue
                    if (item.optString("type") != "pool") continue
                    val poolAttrs = item.optJSONObject("attributes") ?: continue
                    val reserve = poolAttrs.optString("reserve_in_usd").toDoubleOrNull()
                    // A pool is taken when none is held yet or when its parsed reserve beats the
                    // held one. A held pool whose reserve did not parse leaves bestReserve null,
                    // so the next pool replaces it.
                    if (bestReserve == null || (reserve != null && reserve > bestReserve)) {
                        bestReserve = reserve
                        poolName = poolAttrs.optString("name").takeIf { it.isNotBlank() }
                        poolAddress = poolAttrs.optString("address").takeIf { it.isNotBlank() }
                        poolChange24h = poolAttrs.optJSONObject("price_change_percentage")
                            ?.optString("h24")
                            ?.toDoubleOrNull()
                        // The DEX id is turned into a display name by replacing hyphens with
                        // spaces and uppercasing the first character; for example "foo-bar"
                        // becomes "Foo bar".
                        dexName = item.optJSONObject("relationships")
                            ?.optJSONObject("dex")
                            ?.optJSONObject("data")
                            ?.optString("id")
                            ?.replace("-", " ")
                            ?.replaceFirstChar { it.uppercase() }
                    }
                }
            }

            // The token-wide total reserve is preferred, and the best single pool's reserve is
            // used only when the total is absent or unparsable.
            val liquidityUsd = attrs.optString("total_reserve_in_usd").toDoubleOrNull() ?: bestReserve
            val volume24hUsd = attrs.optJSONObject("volume_usd")?.optString("h24")?.toDoubleOrNull()
            val symbol = attrs.optString("symbol").takeIf { it.isNotBlank() }
            val name = attrs.optString("name").takeIf { it.isNotBlank() }
            // optInt would give 0 for a JSON null, so presence and non-null are checked first to
            // keep "unknown decimals" as null.
            val decimals = if (attrs.has("decimals") && !attrs.isNull("decimals")) attrs.optInt("decimals") else null
            // GeckoTerminal uses a "missing" placeholder image when no logo exists
            val logoUrl = attrs.optString("image_url").takeIf { it.isNotBlank() && !it.contains("missing") }
            val priceUsd = attrs.optString("price_usd").toDoubleOrNull()
            val fdvUsd = attrs.optString("fdv_usd").toDoubleOrNull()
            val marketCapUsd = attrs.optString("market_cap_usd").toDoubleOrNull()

            GeckoTerminalData(
                symbol, name, decimals, logoUrl, priceUsd, poolChange24h, liquidityUsd,
                volume24hUsd, fdvUsd, marketCapUsd, poolName, poolAddress, dexName,
            )
        }.getOrNull()
    }

    // ── CoinGecko contract info ──────────────────────────────────────────────
    internal suspend fun fetchCoinGeckoContractInfo(mint: String): CoinGeckoData? {
        // Any HTTP failure, missing body or parse error yields null, so callers treat CoinGecko as
        // an optional source.
        return runCatching {
            val response = callCoinGecko { it.fetchCoinGeckoContractInfoResp(mint) }
            if (!response.isSuccessful) return@runCatching null
            val text = response.body()?.string() ?: return@runCatching null
            val root = JSONObject(text)
            val market = root.optJSONObject("market_data")

            val symbol = root.optString("symbol").takeIf { it.isNotBlank() }
            val name = root.optString("name").takeIf { it.isNotBlank() }
            val logoUrl = root.optJSONObject("image")?.optString("large")?.takeIf { it.isNotBlank() }

            CoinGeckoData(
                symbol            = symbol,
                name              = name,
                logoUrl           = logoUrl,
                priceUsd          = market?.optJSONObject("current_price")?.optDouble("usd")?.takeIf { !it.isNaN() },
                priceChange24hPct = market?.optDouble("price_change_percentage_24h")?.takeIf { !it.isNaN() },
                volume24hUsd      = market?.optJSONObject("total_volume")?.optDouble("usd")?.takeIf { !it.isNaN() },
                fdvUsd            = market?.optJSONObject("fully_diluted_valuation")?.optDouble("usd")?.takeIf { !it.isNaN() },
                marketCapUsd      = market?.optJSONObject("market_cap")?.optDouble("usd")?.takeIf { !it.isNaN() },
            )
        }.getOrNull()
    }

    // ── Solana JSON-RPC ──────────────────────────────────────────────────────
    internal suspend fun fetchSolanaMintAuthorities(mint: String): RpcMintData? {
        return runCatching {
            // This uses the jsonParsed encoding so the mint's authorities, supply and decimals
            // arrive as readable JSON fields instead of raw account bytes.
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", "getAccountInfo")
                put("params", JSONArray().apply {
                    put(mint)
                    put(JSONObject().put("encoding", "jsonParsed"))
                })
            }

            val root = postSolanaRpc(payload) ?: return@runCatching null

            val info = root.optJSONObject("result")
                ?.optJSONObject("value")
                ?.optJSONObject("data")
                ?.optJSONObject("parsed")
                ?.optJSONObject("info") ?: return@runCatching null

            // A null or blank authority is read as REVOKED and anything else as ACTIVE, so an
            // account shape without these fields also reads as REVOKED.
            val mintAuth   = if (info.isNull("mintAuthority") || info.optString("mintAuthority").isBlank()) AuthorityStatus.REVOKED else AuthorityStatus.ACTIVE
            val freezeAuth = if (info.isNull("freezeAuthority") || info.optString("freezeAuthority").isBlank()) AuthorityStatus.REVOKED else AuthorityStatus.ACTIVE
            val supplyRaw  = info.optString("supply").toDoubleOrNull()
            val decimals   = info.optInt("decimals", 6)
            // Supply arrives in base units as a string. For example, "1000000000" with 6 decimals
            // gives 1000.0. Decimals default to 6 when missing, and an unparsable supply leaves
            // uiSupply null.
            val uiSupply   = supplyRaw?.let { it / 10.0.pow(decimals) }

            RpcMintData(mintAuth, freezeAuth, uiSupply, decimals)
        }.getOrNull()
    }

    internal suspend fun fetchTopHolderConcentration(mint: String): RpcHoldersData? {
        return runCatching {
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 2)
                put("method", "getTokenLargestAccounts")
                put("params", JSONArray().apply { put(mint) })
            }

            val root = postSolanaRpc(payload) ?: return@runCatching null

            val value = root.optJSONObject("result")?.optJSONArray("value") ?: return@runCatching null
            // An empty holder list returns null rather than zero concentration.
            if (value.length() == 0) return@runCatching null

            val amounts = mutableListOf<Double>()
            for (i in 0 until value.length()) {
                val acc = value.optJSONObject(i) ?: continue
                // uiAmount is used when it is present, and the string form is the fallback. NaN
                // and non-positive amounts are skipped.
                val ui  = acc.optDouble("uiAmount", acc.optString("uiAmountString").toDoubleOrNull() ?: 0.0)
                if (!ui.isNaN() && ui > 0.0) amounts.add(ui)
            }
            // The first kept entry is taken as the largest, so the result depends on the RPC's
            // ordering. The top-10 sum covers the first ten positive amounts; with amounts [500,
            // 300, 200], the largest is 500 and the top-10 sum is 1000.
            if (amounts.isEmpty()) null else RpcHoldersData(
                largestUiAmount  = amounts.first(),
                top10SumUiAmount = amounts.take(10).sum(),
            )
        }.getOrNull()
    }

    internal suspend fun fetchSolBalance(owner: String): Double {
        return runCatching {
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 3)
                put("method", "getBalance")
                put("params", JSONArray().apply { put(owner) })
            }
            // Failure and an empty wallet both return 0.0, so callers cannot tell them apart.
            val root = postSolanaRpc(payload) ?: return@runCatching 0.0
            val lamports = root.optJSONObject("result")?.optLong("value", 0L) ?: 0L
            // This converts lamports to SOL using 10^9 lamports per SOL; for example,
            // 2_500_000_000 lamports gives 2.5.
            lamports / 1_000_000_000.0
        }.getOrDefault(0.0)
    }

    internal suspend fun fetchSplTokenBalances(owner: String): List<RawSplAccount> {
        return runCatching {
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 4)
                put("method", "getTokenAccountsByOwner")
                put("params", JSONArray().apply {
                    put(owner)
                    // The program-id filter limits the result to token accounts of that one token
                    // program; accounts under any other program are not returned.
                    put(JSONObject().put("programId", "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"))
                    put(JSONObject().put("encoding", "jsonParsed"))
                })
            }

            val root = postSolanaRpc(payload) ?: return@runCatching emptyList<RawSplAccount>()
            val value = root.optJSONObject("result")?.optJSONArray("value")
                ?: return@runCatching emptyList<RawSplAccount>()

            buildList {
                for (i in 0 until value.length()) {
                    val account = value.optJSONObject(i) ?: continue
                    val info = account
                        .optJSONObject("account")
                        ?.optJSONObject("data")
                        ?.optJSONObject("parsed")
                        ?.optJSONObject("info") ?: continue
                    val mint = info.optString("mint").takeIf { it.isNotBlank() } ?: continue
                    val tokenAmount = info.optJSONObject("tokenAmount") ?: continue
                    // Zero-balance and NaN accounts are dropped, so only held tokens reach the
                    // holdings list. Decimals default to 6 when absent.
                    val uiAmount = tokenAmount.optDouble("uiAmount", 0.0)
                    val decimals = tokenAmount.optInt("decimals", 6)
                    if (!uiAmount.isNaN() && uiAmount > 0.0) {
                        add(RawSplAccount(mint = mint, uiAmount = uiAmount, decimals = decimals))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /** Returns the first token account of [owner] holding [mint], or null if there is none. */
    internal suspend fun findOwnerTokenAccount(owner: String, mint: String): String? {
        return runCatching {
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 5)
                put("method", "getTokenAccountsByOwner")
                put("params", JSONArray().apply {
                    put(owner)
                    put(JSONObject().put("mint", mint))
                    put(JSONObject().put("encoding", "jsonParsed"))
                })
            }

            val root = postSolanaRpc(payload) ?: return@runCatching null
            val value = root.optJSONObject("result")?.optJSONArray("value") ?: return@runCatching null
            // Only the first returned account is used; when the owner has several accounts for
            // this mint, the rest are ignored.
            value.optJSONObject(0)?.optString("pubkey")?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * USD prices by mint. SOL is priced via its CoinGecko coin id; up to 25 other mints
     * are priced by contract address in a single call.
     */
    internal suspend fun fetchTokenUsdPrices(mints: List<String>): Map<String, Double> {
        // Returning early avoids any network call for an empty request.
        if (mints.isEmpty()) return emptyMap()

        return runCatching {
            val prices = linkedMapOf<String, Double>()

            if (mints.contains(SolanaTokens.SOL_MINT)) {
                val solResp = callCoinGecko { it.fetchTokenUsdPricesSolResp() }
                if (solResp.isSuccessful) {
                    // A missing body becomes "", which makes JSONObject throw. The outer
                    // runCatching then discards every price found so far, including this one.
                    val root = JSONObject(solResp.body()?.string() ?: "")
                    val solUsd = root.optJSONObject("solana")?.optDouble("usd", Double.NaN) ?: Double.NaN
                    if (!solUsd.isNaN()) {
                        prices[SolanaTokens.SOL_MINT] = solUsd
                    }
                }
            }

            val tokenMints = mints
                .filter { it != SolanaTokens.SOL_MINT }
                .take(25)
            if (tokenMints.isNotEmpty()) {
                val resp = callCoinGecko { it.fetchTokenUsdPricesResp(tokenMints) }
                if (resp.isSuccessful) {
                    val root = JSONObject(resp.body()?.string() ?: "")
                    for (mint in tokenMints) {
                        // Keys may come back lowercased
                        val usd = root.optJSONObject(mint)?.optDouble("usd", Double.NaN)
                            ?: root.optJSONObject(mint.lowercase())?.optDouble("usd", Double.NaN)
                            ?: Double.NaN
                        // Non-positive or missing prices are left out, so absence from the map
                        // means "no price", never 0.0.
                        if (!usd.isNaN() && usd > 0.0) prices[mint] = usd
                    }
                }
            }
            prices
        }.getOrDefault(emptyMap())
    }

    // ── Data holders ──────────────────────────────────────────────────────

    internal data class CoinGeckoData(
        val symbol: String?,
        val name: String?,
        val logoUrl: String?,
        val priceUsd: Double?,
        val priceChange24hPct: Double?,
        val volume24hUsd: Double?,
        val fdvUsd: Double?,
        val marketCapUsd: Double?,
    )

    /**
     * These are token and top-pool fields parsed from the on-chain token-with-pools response.
     * Every field is nullable because any of them may be missing.
     */
    internal data class GeckoTerminalData(
        val symbol: String?,
        val name: String?,
        val decimals: Int?,
        val logoUrl: String?,
        val priceUsd: Double?,
        val priceChange24hPct: Double?,
        val liquidityUsd: Double?,
        val volume24hUsd: Double?,
        val fdvUsd: Double?,
        val marketCapUsd: Double?,
        val poolName: String?,
        val poolAddress: String?,
        val dexName: String?,
    )

    /**
     * This is one positive token balance from the owner's parsed token accounts, in UI units
     * together with the mint's decimals.
     */
    internal data class RawSplAccount(
        val mint: String,
        val uiAmount: Double,
        val decimals: Int,
    )

    /**
     * These are UI amounts, not percentages; relating them to supply is left to the caller.
     */
    internal data class RpcHoldersData(
        val largestUiAmount: Double,
        val top10SumUiAmount: Double,
    )

    /**
     * uiSupply is already scaled by decimals, and decimals is 6 when the account data omitted it.
     */
    internal data class RpcMintData(
        val mintAuthority: AuthorityStatus,
        val freezeAuthority: AuthorityStatus,
        val uiSupply: Double?,
        val decimals: Int,
    )
}
