/*
 * Runs the app's screens from one ViewModel: wallet connection, token risk scans, Jupiter buy
 * quotes and swaps, and Solana Pay requests and payments. Screen state lives in one
 * MutableStateFlow of VoidkinUiState and changes only through update { copy(...) }. Profile,
 * scans, watchlist and payment history come from preference and repository flows that are shared
 * as StateFlows, and one-off messages go out on a SharedFlow. Each action runs in viewModelScope
 * and follows the same path: read the stored profile for the address and auth token, call the
 * repository or wallet manager, then write the result or error back into state. Two kept jobs let
 * a newer quote request cancel an older one before it fetches.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.VoidkinRepository
import com.example.data.local.PaymentRecordEntity
import com.example.data.local.ProfilePreferencesRepository
import com.example.data.model.JupiterQuote
import com.example.data.model.PaymentDirection
import com.example.data.model.PaymentStatus
import com.example.data.model.SolanaTokens
import com.example.data.model.TokenRiskReport
import com.example.data.model.UserProfile
import com.example.data.remote.ApiConfig
import com.example.data.wallet.MwaConnectOutcome
import com.example.data.wallet.MwaTxOutcome
import com.example.data.wallet.SolanaWalletManager
import com.example.data.wallet.WalletLaunchResult
import com.example.util.Formatters
import com.example.util.ScanInputResult
import com.example.util.SolanaPayParser
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Holds no lasting data of its own beyond the two quote jobs: stored data sits behind profilePrefs
 * and repository, and screen state sits in _uiState.
 */
class VoidkinViewModel(
    private val repository: VoidkinRepository,
    private val profilePrefs: ProfilePreferencesRepository,
    private val walletManager: SolanaWalletManager,
) : ViewModel() {

    /**
     * Marked internal rather than private, so code in the same module can also write this state.
     * The Seeker flag and the installed-wallet list are probed once here and again each time the
     * wallet sheet opens.
     */
    internal val _uiState = MutableStateFlow(
        VoidkinUiState(
            isSeekerDevice = walletManager.isSolanaSeekerDevice(),
            installedWallets = walletManager.detectInstalledWallets(),
        )
    )
    val uiState: StateFlow<VoidkinUiState> = _uiState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps each upstream collection running for five seconds after the last
     * collector leaves, so a short gap does not restart it. Until the first emission, value is the
     * default given here: an empty UserProfile or an empty list.
     */
    val profile = profilePrefs.profileFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfile())
    val recentScans = repository.recentScans.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val watchlist = repository.watchlist.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val payments = repository.payments.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no replay, a message sent while nobody collects is dropped. The four-slot buffer lets
     * tryEmit succeed without suspending when a collector is slow, but once those slots are full
     * tryEmit returns false and the message is lost.
     */
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val snackbarEvents = _snackbarEvents.asSharedFlow()

    /**
     * Each new quote request cancels the previous job, so only the quote for the latest amount can
     * reach state.
     */
    private var buyQuoteJob: Job? = null
    private var payQuoteJob: Job? = null

    /**
     * Fiat rates load as soon as the ViewModel is created, and the profile observer starts at
     * once, so a stored wallet address gets its balances without any user action.
     */
    init {
        refreshFiatRates()
        observeConnectedWallet()
    }

    private fun observeConnectedWallet() {
        viewModelScope.launch {
            // collectLatest cancels an unfinished pass when a newer profile arrives. The collector
            // remembers the last loaded address, so edits to other profile fields, such as the name
            // or currency, skip the balance fetch.
            val collector = ObserveConnectedWalletCollector(Ref.ObjectRef<String?>(), this@VoidkinViewModel)
            profilePrefs.profileFlow.collectLatest { collector.invoke(it) }
        }
    }

    // ============================================================
    // Navigation / sheets
    // ============================================================

    fun selectTab(tab: VoidkinTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    /**
     * Only the REQUEST sub-tab refreshes fiat rates, because turning a typed fiat amount into a
     * USDC settlement reads them.
     */
    fun navigateToPay(subTab: PaySubTab) {
        _uiState.update { it.copy(selectedTab = VoidkinTab.PAY, paySubTab = subTab) }
        if (subTab == PaySubTab.REQUEST) {
            refreshFiatRates()
        }
    }

    fun selectPaySubTab(subTab: PaySubTab) {
        _uiState.update { it.copy(paySubTab = subTab) }
    }

    /**
     * Installed wallets and the device type are probed again each time the sheet opens, so a
     * wallet app installed while this app runs shows up without a restart.
     */
    fun openWalletSheet() {
        _uiState.update {
            it.copy(
                walletSheetVisible = true,
                installedWallets = walletManager.detectInstalledWallets(),
                isSeekerDevice = walletManager.isSolanaSeekerDevice(),
            )
        }
    }

    fun dismissWalletSheet() {
        _uiState.update { it.copy(walletSheetVisible = false) }
    }

    // ============================================================
    // Wallet connection
    // ============================================================

    fun connectMwaWallet(sender: ActivityResultSender) {
        // Returns at once while an earlier attempt still has the flag set. The flag is cleared as
        // soon as connectWithMwa returns, before the outcome is handled.
        if (_uiState.value.isConnectingWallet) return
        viewModelScope.launch {
            _uiState.update { it.copy(isConnectingWallet = true) }
            val result = walletManager.connectWithMwa(sender, profile.value.walletAuthToken)
            _uiState.update { it.copy(isConnectingWallet = false) }
            when (result) {
                is MwaConnectOutcome.Connected -> {
                    // A connected MWA wallet is stored as not watch-only, together with its auth
                    // token. The balance refresh below is given the new address directly rather
                    // than reading it back from profile.
                    profilePrefs.saveWalletConnection(
                        address = result.publicKeyBase58,
                        provider = result.providerLabel,
                        isWatchOnly = false,
                        authToken = result.authToken,
                    )
                    _uiState.update { it.copy(walletSheetVisible = false) }
                    emitMessage("Connected ${result.providerLabel} (${Formatters.shortenAddress(result.publicKeyBase58)})")
                    refreshWalletBalance(result.publicKeyBase58)
                }
                is MwaConnectOutcome.NoWalletFound -> {
                    emitMessage(result.message)
                }
                is MwaConnectOutcome.Failure -> {
                    emitMessage(result.message)
                }
            }
        }
    }

    /**
     * A typed address is stored as watch-only by default and with no auth token. Because of that,
     * a later buy first connects through MWA, and a USDC-settled payment falls back to a Solana
     * Pay transfer intent.
     */
    fun connectAddress(address: String, providerLabel: String = "Watch Address", isWatchOnly: Boolean = true) {
        val nextAddress = address.trim()
        // The address is trimmed before the check. An invalid address only produces a message, and
        // nothing is saved.
        if (!SolanaPayParser.isValidSolanaAddress(nextAddress)) {
            emitMessage("Please enter a valid Solana Base58 public address.")
            return
        }
        viewModelScope.launch {
            profilePrefs.saveWalletConnection(nextAddress, providerLabel, isWatchOnly, null)
            _uiState.update { it.copy(walletSheetVisible = false) }
            emitMessage("Wallet synced with ${ApiConfig.rpcProviderLabel}")
            refreshWalletBalance(nextAddress)
        }
    }

    /**
     * The wallet is asked to deauthorize only when both a sender and a non-blank stored token
     * exist. The stored connection and the loaded holdings are cleared either way.
     */
    fun disconnectWallet(sender: ActivityResultSender?) {
        viewModelScope.launch {
            val existingToken = profile.value.walletAuthToken
            if (sender != null && !existingToken.isNullOrBlank()) {
                walletManager.disconnectMwa(sender, existingToken)
            }
            profilePrefs.clearWalletConnection()
            _uiState.update { it.copy(walletSheetVisible = false, walletHoldings = emptyList(), walletValueUsd = 0.0, balanceError = null) }
            emitMessage("Wallet disconnected")
        }
    }

    fun refreshWalletBalance(addressOverride: String? = null) {
        // The override wins, then the stored address. With neither, the call returns without
        // touching the current holdings.
        val addr = addressOverride ?: profile.value.walletAddress ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingBalances = true, balanceError = null) }
            // The total is the sum of each holding's valueUsd. For example, holdings worth 10.5
            // and 4.5 give walletValueUsd 15.0, and an empty list gives 0.0.
            repository.fetchWalletHoldings(addr).onSuccess { holdings ->
                val total = holdings.sumOf { it.valueUsd }
                _uiState.update {
                    it.copy(
                        isLoadingBalances = false,
                        walletHoldings = holdings,
                        walletValueUsd = total,
                        balanceError = null,
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    // On failure only the loading flag and the error change, so the holdings and
                    // total from the last success stay on screen.
                    it.copy(isLoadingBalances = false, balanceError = err.localizedMessage ?: "Failed to load Solana balances")
                }
            }
        }
    }

    // ============================================================
    // Universal Scanner & Risk Checker
    // ============================================================

    fun updateScanInput(input: String) {
        _uiState.update { it.copy(scanInput = input) }
    }

    /**
     * Sends trimmed scanned or pasted text down one of three paths: a token mint starts a risk
     * analysis, a Solana Pay link becomes the incoming pay request, and anything else shows the
     * parser's reason as a risk error.
     */
    fun handleScannedOrPastedInput(raw: String, autoSwitchTab: Boolean = true) {
        val cleaned = raw.trim()
        when (val result = SolanaPayParser.parseScanInput(cleaned)) {
            is ScanInputResult.TokenMint -> {
                _uiState.update { state ->
                    state.copy(
                        selectedTab = if (autoSwitchTab) VoidkinTab.SCAN_BUY else state.selectedTab,
                        scanInput = result.mintAddress,
                    )
                }
                // The tab switch above and the one inside analyzeTokenMint both follow
                // autoSwitchTab, so passing false keeps the current tab.
                analyzeTokenMint(result.mintAddress, autoSwitchTab)
            }
            is ScanInputResult.SolanaPay -> {
                // paySubTab is set to PAY even when autoSwitchTab is false, so the Pay tab opens
                // on the loaded request whenever the user next visits it.
                _uiState.update { state ->
                    state.copy(
                        selectedTab = if (autoSwitchTab) VoidkinTab.PAY else state.selectedTab,
                        paySubTab = PaySubTab.PAY,
                        incomingPayRequest = result.request,
                    )
                }
                emitMessage("Solana Pay request loaded")
            }
            is ScanInputResult.Invalid -> {
                // The cleaned text stays in the input next to the error, so the user can correct
                // it in place.
                _uiState.update {
                    it.copy(
                        scanInput = cleaned,
                        riskState = RiskAnalysisState.Error(result.reason, cleaned),
                    )
                }
            }
        }
    }

    @JvmOverloads
    fun analyzeTokenMint(mintAddress: String, switchTab: Boolean = true) {
        val clean = mintAddress.trim()
        if (!SolanaPayParser.isValidSolanaAddress(clean)) {
            // An invalid mint fails here without launching anything. This branch does not write
            // the text into scanInput.
            _uiState.update { it.copy(riskState = RiskAnalysisState.Error("Invalid Solana token mint address.", clean)) }
            return
        }
        viewModelScope.launch {
            // Tab, input and Loading are set in one update, so the screen never shows the new mint
            // alongside the previous report.
            _uiState.update { it.copy(selectedTab = if (switchTab) VoidkinTab.SCAN_BUY else it.selectedTab, scanInput = clean, riskState = RiskAnalysisState.Loading(clean)) }
            repository.analyzeToken(clean).onSuccess { report ->
                _uiState.update { it.copy(riskState = RiskAnalysisState.Success(report)) }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        riskState = RiskAnalysisState.Error(
                            err.localizedMessage ?: "Unable to fetch CoinGecko risk data.",
                            clean,
                        )
                    )
                }
            }
        }
    }

    /**
     * Resets both the report and the input, which returns the scanner to its empty state.
     */
    fun clearRiskReport() {
        _uiState.update { it.copy(riskState = RiskAnalysisState.Idle, scanInput = "") }
    }

    fun toggleWatchlist(report: TokenRiskReport) {
        viewModelScope.launch {
            // The repository returns the new membership, true when the token is now watched, and
            // that value picks the wording of the message.
            val nowWatching = repository.toggleWatchlist(report)
            emitMessage("${report.symbol}${if (nowWatching) " added to Watchlist" else " removed from Watchlist"}")
        }
    }

    // ============================================================
    // Jupiter Swap Quote & Execution
    // ============================================================

    fun requestBuyQuote(report: TokenRiskReport, inputMint: String, amountUi: Double?) {
        // Cancelling happens before validation, so even an empty amount stops a pending fetch for
        // the previous amount.
        buyQuoteJob?.cancel()
        // The quote goes back to Idle for a missing or non-positive amount, or when the input mint
        // is the token being bought.
        if (amountUi == null || amountUi <= 0.0 || inputMint == report.mintAddress) {
            _uiState.update { it.copy(buyQuoteState = SwapQuoteState.Idle) }
            return
        }
        // SOL uses 9 decimals and every other input mint is treated as 6. For example, 1.5 SOL
        // goes out as inputAmountUi 1.5 with inputDecimals 9.
        val decimalsIn = if (inputMint == SolanaTokens.SOL_MINT) 9 else 6
        buyQuoteJob = viewModelScope.launch {
            // Another call within 350 ms cancels this job before it shows Loading or fetches.
            // Typing 1, 1.5 and 1.50 quickly therefore requests only the last amount.
            delay(350)
            _uiState.update { it.copy(buyQuoteState = SwapQuoteState.Loading) }
            repository.fetchJupiterQuote(
                inputMint = inputMint,
                inputDecimals = decimalsIn,
                outputMint = report.mintAddress,
                outputDecimals = report.decimals,
                inputAmountUi = amountUi,
            ).onSuccess { quote ->
                _uiState.update { it.copy(buyQuoteState = SwapQuoteState.Ready(quote)) }
            }.onFailure { err ->
                _uiState.update { it.copy(buyQuoteState = SwapQuoteState.Error(err.localizedMessage ?: "Quote unavailable")) }
            }
        }
    }

    /**
     * Resets isExecutingSwap together with the quote.
     */
    fun clearBuyQuote() {
        buyQuoteJob?.cancel()
        _uiState.update { it.copy(buyQuoteState = SwapQuoteState.Idle, isExecutingSwap = false) }
    }

    /**
     * Runs the buy in a fixed order: make sure a signing wallet exists, get a quote, have the
     * repository build the transaction, then sign and send it through MWA. Each return path resets
     * isExecutingSwap. onComplete runs only after a submitted swap or a hand-off to the Jupiter
     * web page.
     */
    fun executeBuySwap(
        sender: ActivityResultSender,
        report: TokenRiskReport,
        inputMint: String,
        amountUi: Double,
        onComplete: () -> Unit,
    ) {
        // Ignores a second buy while one is still running.
        if (_uiState.value.isExecutingSwap) return
        viewModelScope.launch {
            _uiState.update { it.copy(isExecutingSwap = true) }

            // Connect MWA wallet if not connected or watch-only
            var userPub = profile.value.walletAddress
            var authToken = profile.value.walletAuthToken
            // A watch-only or missing address cannot sign, so a fresh MWA connection replaces it.
            // The new address and token are saved and used for the rest of this swap.
            if (userPub.isNullOrBlank() || profile.value.isWatchOnly) {
                when (val conn = walletManager.connectWithMwa(sender, authToken)) {
                    is MwaConnectOutcome.Connected -> {
                        userPub = conn.publicKeyBase58
                        authToken = conn.authToken
                        profilePrefs.saveWalletConnection(userPub, conn.providerLabel, false, conn.authToken)
                    }
                    is MwaConnectOutcome.NoWalletFound -> {
                        _uiState.update { it.copy(isExecutingSwap = false) }
                        // Without an MWA wallet, the swap goes to the Jupiter web page with the
                        // same mints and amount, and the state flag is cleared first.
                        walletManager.launchJupiterWebFallback(report.mintAddress, inputMint, amountUi)
                        emitMessage("No MWA wallet detected — opened Jupiter swap in browser.")
                        onComplete()
                        return@launch
                    }
                    is MwaConnectOutcome.Failure -> {
                        _uiState.update { it.copy(isExecutingSwap = false) }
                        emitMessage(conn.message)
                        return@launch
                    }
                }
            }

            // Resolve input token decimals
            val decimalsIn = if (inputMint == SolanaTokens.SOL_MINT) 9 else 6

            // Reuse the ready quote, otherwise fetch a fresh one
            val healthyQuote = (_uiState.value.buyQuoteState as? SwapQuoteState.Ready)?.quote
            val quote: JupiterQuote = healthyQuote ?: run {
                repository.fetchJupiterQuote(
                    inputMint = inputMint,
                    inputDecimals = decimalsIn,
                    outputMint = report.mintAddress,
                    outputDecimals = report.decimals,
                    inputAmountUi = amountUi,
                ).getOrElse { err ->
                    _uiState.update { it.copy(isExecutingSwap = false) }
                    // If Jupiter is not configured, a failed quote falls back to the web page.
                    // Otherwise the error is shown and the swap stops.
                    if (!ApiConfig.isJupiterConfigured) {
                        walletManager.launchJupiterWebFallback(report.mintAddress, inputMint, amountUi)
                        emitMessage("Set JUPITER_API_KEY in Secrets for in-app signing. Opened Jupiter web.")
                        onComplete()
                    } else {
                        emitMessage(err.localizedMessage ?: "Failed to fetch Jupiter quote.")
                    }
                    return@launch
                }
            }

            // Build transaction
            val txBase64 = repository.buildJupiterSwapTransaction(quote, userPub).getOrElse { err ->
                _uiState.update { it.copy(isExecutingSwap = false) }
                emitMessage(err.localizedMessage ?: "Failed to build swap transaction.")
                return@launch
            }

            // Sign & send via MWA
            val txResult = walletManager.signAndSendBase64Transaction(sender, txBase64, authToken)
            when (txResult) {
                is MwaTxOutcome.Sent -> {
                    // A refreshed auth token returned with the signature is saved under the
                    // current provider label, or "MWA Wallet" when none is stored.
                    if (!txResult.updatedAuthToken.isNullOrBlank()) {
                        profilePrefs.saveWalletConnection(userPub, profile.value.walletProvider ?: "MWA Wallet", false, txResult.updatedAuthToken)
                    }
                    _uiState.update { it.copy(isExecutingSwap = false) }
                    emitMessage("Swap submitted! Tx: ${Formatters.shortenAddress(txResult.signatureBase58, prefix = 6, suffix = 4)}")
                    // Reloads balances for the signing address, which may be the one just
                    // connected above.
                    refreshWalletBalance(userPub)
                    onComplete()
                }
                is MwaTxOutcome.NoWalletFound -> {
                    _uiState.update { it.copy(isExecutingSwap = false) }
                    emitMessage(txResult.message)
                }
                is MwaTxOutcome.Failure -> {
                    _uiState.update { it.copy(isExecutingSwap = false) }
                    emitMessage(txResult.message)
                }
            }
        }
    }

    // ============================================================
    // Pay & Request (USDC settlements, Solana Pay QR/NFC)
    // ============================================================

    fun refreshFiatRates() {
        // Failure only clears the loading flag, so the previous rates stay in use.
        // fiatRatesUpdatedAt changes only on success.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingFiat = true) }
            repository.fetchUsdcFiatRates().onSuccess { rates ->
                _uiState.update { it.copy(fiatRatesPerUsdc = rates, isLoadingFiat = false, fiatRatesUpdatedAt = System.currentTimeMillis()) }
            }.onFailure {
                _uiState.update { it.copy(isLoadingFiat = false) }
            }
        }
    }

    /**
     * Converts a typed amount into USDC using rates stated as units of that currency per USDC. USD
     * and USDC pass through unchanged, as does a currency with no rate or a non-positive rate.
     * Example: 100 EUR at a rate of 0.92 gives 100 / 0.92 ≈ 108.70 USDC. An amount of 0 or less
     * gives 0.0.
     */
    fun computeUsdcSettlement(amount: Double, currencyCode: String): Double {
        if (amount <= 0.0) return 0.0
        if (currencyCode == "USDC" || currencyCode == "USD") return amount
        val ratePerUsdc = _uiState.value.fiatRatesPerUsdc[currencyCode] ?: return amount
        return if (ratePerUsdc > 0.0) (amount / ratePerUsdc) else amount
    }

    /**
     * Quotes the chosen pay token into USDC only when all of these hold: a positive amount, a
     * token other than USDC, USDC settlement turned on, and Jupiter configured. Otherwise the
     * quote goes back to Idle.
     */
    fun requestPaySettlementQuote(inputMint: String, inputDecimals: Int, amountUi: Double?) {
        payQuoteJob?.cancel()
        if (amountUi == null || amountUi <= 0.0 || inputMint == SolanaTokens.USDC_MINT || !profile.value.preferUsdcSettlement || !ApiConfig.isJupiterConfigured) {
            _uiState.update { it.copy(payQuoteState = SwapQuoteState.Idle) }
            return
        }
        payQuoteJob = viewModelScope.launch {
            // Uses the same 350 ms wait as the buy quote, so a newer call through payQuoteJob
            // cancels this one before it fetches. The output is fixed to USDC's 6 decimals.
            delay(350)
            _uiState.update { it.copy(payQuoteState = SwapQuoteState.Loading) }
            repository.fetchJupiterQuote(
                inputMint = inputMint,
                inputDecimals = inputDecimals,
                outputMint = SolanaTokens.USDC_MINT,
                outputDecimals = 6,
                inputAmountUi = amountUi,
            ).onSuccess { quote ->
                _uiState.update { it.copy(payQuoteState = SwapQuoteState.Ready(quote)) }
            }.onFailure { err ->
                _uiState.update { it.copy(payQuoteState = SwapQuoteState.Error(err.localizedMessage ?: "Quote unavailable")) }
            }
        }
    }

    /**
     * Validates the input, converts it, builds the Solana Pay URI, stores a PENDING REQUESTED
     * record, then shows it as activeRequest with NFC armed. The record's id links the request on
     * screen to its history entry.
     */
    fun generatePaymentRequest(
        amount: Double,
        currencyCode: String,
        recipientAddress: String,
        merchantLabel: String?,
        memo: String?,
    ) {
        val cleanRecipient = recipientAddress.trim()
        if (!SolanaPayParser.isValidSolanaAddress(cleanRecipient)) {
            emitMessage("Enter a valid recipient Solana address.")
            return
        }
        if (amount <= 0.0) {
            emitMessage("Enter an amount greater than 0.")
            return
        }

        // The preference is read once, before the price fetch, so toggling it mid-request does not
        // change this request.
        val preferUsdc = profile.value.preferUsdcSettlement
        // The URI carries the converted settlement amount, in USDC or, without USDC settlement, its
        // worth in SOL. The amount and currency the user typed are kept only in the record and in
        // activeRequest.
        val settlementUsdc = computeUsdcSettlement(amount, currencyCode)
        // A null mint makes the URI ask for native SOL. This matches the "SOL" settlement symbol
        // written to the record below.
        val splMint = if (preferUsdc) SolanaTokens.USDC_MINT else null

        viewModelScope.launch {
            val uriAmount = if (preferUsdc) settlementUsdc else {
                // Example: a 50 USDC settlement with SOL at 125 USD gives 50 / 125 = 0.4 SOL. A
                // missing or non-positive price yields null and stops the request.
                repository.fetchTokenPriceUsd(SolanaTokens.SOL_MINT)?.takeIf { it > 0.0 }?.let { settlementUsdc / it }
            }
            if (uriAmount == null) {
                emitMessage("SOL price unavailable. Try again.")
                return@launch
            }
            val uri = SolanaPayParser.buildSolanaPayUri(
                recipient = cleanRecipient,
                amount = uriAmount,
                splTokenMint = splMint,
                label = merchantLabel,
                message = "VOIDKIN Payment Request ($currencyCode)",
                memo = memo,
            )
            // The id returned for the new record becomes the activeRequest id, which is how a
            // request is reopened from history later.
            val id = repository.recordPayment(
                direction = PaymentDirection.REQUESTED,
                amountDisplay = amount,
                currencyDisplay = currencyCode,
                usdcSettlementAmount = settlementUsdc,
                settlementTokenSymbol = if (preferUsdc) "USDC" else "SOL",
                recipientAddress = cleanRecipient,
                merchantLabel = merchantLabel,
                memo = memo,
                solanaPayUri = uri,
                status = PaymentStatus.PENDING,
            )
            // A blank label or memo becomes null on screen, while the record above keeps them
            // exactly as passed.
            _uiState.update {
                it.copy(
                    activeRequest = ActivePaymentRequest(
                        id = id,
                        amountDisplay = amount,
                        currencyDisplay = currencyCode,
                        usdcSettlementAmount = settlementUsdc,
                        recipientAddress = cleanRecipient,
                        merchantLabel = merchantLabel?.takeIf { it.isNotBlank() },
                        memo = memo?.takeIf { it.isNotBlank() },
                        solanaPayUri = uri,
                        nfcArmed = true,
                    )
                )
            }
            emitMessage("QR generated & NFC armed for settlement")
        }
    }

    /**
     * Rebuilds the request on screen from a stored record, with NFC armed again. Only the sub-tab
     * changes, so selectedTab stays as it is. The stored URI is shown as saved, not rebuilt from
     * current rates.
     */
    fun reopenHistoryRequest(record: PaymentRecordEntity) {
        _uiState.update { state ->
            state.copy(
                paySubTab = PaySubTab.REQUEST,
                activeRequest = ActivePaymentRequest(
                    id = record.id,
                    amountDisplay = record.amountDisplay,
                    currencyDisplay = record.currency,
                    usdcSettlementAmount = record.usdcSettlementAmount,
                    recipientAddress = record.recipientAddress,
                    merchantLabel = record.merchantLabel,
                    memo = record.memo,
                    solanaPayUri = record.solanaPayUri,
                    nfcArmed = true,
                )
            )
        }
    }

    /**
     * Does nothing when there is no active request.
     */
    fun toggleNfcArmed() {
        _uiState.update { state ->
            state.activeRequest?.let { req -> state.copy(activeRequest = req.copy(nfcArmed = !req.nfcArmed)) } ?: state
        }
    }

    fun dismissActiveRequest() {
        _uiState.update { it.copy(activeRequest = null) }
    }

    /**
     * Only reports the result. activeRequest and its armed flag are left unchanged.
     */
    fun onNfcTagWritten(success: Boolean, error: String?) {
        if (success) {
            emitMessage("Solana Pay request written to NFC tag!")
        } else {
            emitMessage(error ?: "Failed to write NFC tag")
        }
    }

    /**
     * Starts two independent coroutines, one for the price and, for unlisted tokens, one for the
     * decimals. Either may finish first.
     */
    fun loadPayTokenPrice(mintAddress: String) {
        viewModelScope.launch {
            val price = repository.fetchTokenPriceUsd(mintAddress)
            // A null or non-positive price leaves the previous payTokenPrice, and its mint, in place.
            if (price != null && price > 0.0) {
                _uiState.update { it.copy(payTokenPrice = price, payTokenPriceMint = mintAddress) }
            }
        }
        // A token outside the quick-select list is paid with its mint's decimals, read from the
        // chain as the analysis reads them.
        if (mintAddress !in SolanaTokens.byMint) {
            viewModelScope.launch {
                // A null authorities result adds no entry, so no decimals are recorded for this
                // mint.
                val decimals = repository.fetchSolanaMintAuthorities(mintAddress)?.decimals ?: return@launch
                // Adds or replaces only this mint's entry and keeps the entries already stored for
                // other mints.
                _uiState.update { it.copy(payTokenDecimals = it.payTokenDecimals + (mintAddress to decimals)) }
            }
        }
    }

    /**
     * Pays a recipient in one of two ways. It swaps the token into USDC delivered to the recipient
     * when all of these hold: USDC settlement is preferred, the token is not USDC, Jupiter is
     * configured, and a non-watch-only wallet is stored. Otherwise it opens a Solana Pay transfer
     * intent. The URI is built first because both paths record it.
     */
    fun sendPayment(
        sender: ActivityResultSender,
        recipientAddress: String,
        tokenAmount: Double,
        tokenMint: String,
        tokenDecimals: Int,
        tokenSymbol: String,
        usdcEquivalent: Double,
        memo: String?,
        label: String?,
    ) {
        val cleanRecipient = recipientAddress.trim()
        if (!SolanaPayParser.isValidSolanaAddress(cleanRecipient)) {
            emitMessage("Enter a valid recipient Solana address.")
            return
        }
        if (tokenAmount <= 0.0) {
            emitMessage("Enter a payment amount greater than 0.")
            return
        }

        // SOL is sent without an SPL token mint; every other token passes its own mint.
        val solanaPayUri = SolanaPayParser.buildSolanaPayUri(
            recipient = cleanRecipient,
            amount = tokenAmount,
            splTokenMint = if (tokenMint == SolanaTokens.SOL_MINT) null else tokenMint,
            label = label,
            memo = memo,
        )

        val settlePref = profile.value.preferUsdcSettlement
        val needsSwap = settlePref && tokenMint != SolanaTokens.USDC_MINT && ApiConfig.isJupiterConfigured && !profile.value.walletAddress.isNullOrBlank() && !profile.value.isWatchOnly

        if (needsSwap) {
            viewModelScope.launch {
                _uiState.update { it.copy(isSendingPayment = true) }
                // Swap tokenMint -> USDC via Jupiter, delivering the USDC to the recipient.
                val userPub = profile.value.walletAddress!!
                // Reuses a ready pay quote, or else fetches one for tokenAmount into USDC with 6
                // output decimals. A failed fetch becomes null and sends the payment down the
                // transfer-intent path. The address read above was checked as non-blank by
                // needsSwap.
                val quote = (_uiState.value.payQuoteState as? SwapQuoteState.Ready)?.quote
                    ?: repository.fetchJupiterQuote(tokenMint, tokenDecimals, SolanaTokens.USDC_MINT, 6, tokenAmount).getOrNull()
                if (quote != null) {
                    repository.buildJupiterSwapTransaction(quote, userPub, destinationOwner = cleanRecipient).onSuccess { txBase64 ->
                        val res = walletManager.signAndSendBase64Transaction(sender, txBase64, profile.value.walletAuthToken)
                        _uiState.update { it.copy(isSendingPayment = false) }
                        if (res is MwaTxOutcome.Sent) {
                            // The record stores the quote's USDC output as the settlement amount,
                            // along with the wallet's signature, and is marked CONFIRMED.
                            repository.recordPayment(
                                direction = PaymentDirection.SENT,
                                amountDisplay = tokenAmount,
                                currencyDisplay = tokenSymbol,
                                usdcSettlementAmount = quote.outAmountUi,
                                settlementTokenSymbol = "USDC",
                                recipientAddress = cleanRecipient,
                                merchantLabel = label,
                                memo = memo,
                                solanaPayUri = solanaPayUri,
                                status = PaymentStatus.CONFIRMED,
                                txSignature = res.signatureBase58,
                            )
                            // After a successful swap the scanned request and the pay quote are
                            // cleared, so the form starts fresh.
                            _uiState.update { it.copy(incomingPayRequest = null, payQuoteState = SwapQuoteState.Idle) }
                            emitMessage("Paid & settled in USDC! Tx: ${Formatters.shortenAddress(res.signatureBase58, prefix = 6, suffix = 4)}")
                            refreshWalletBalance(userPub)
                        } else if (res is MwaTxOutcome.Failure) {
                            // A Failure only shows its message: no record is written and no
                            // fallback is tried.
                            emitMessage(res.message)
                        } else if (res is MwaTxOutcome.NoWalletFound) {
                            // fallback to standard Solana Pay transfer intent
                            _uiState.update { it.copy(isSendingPayment = false) }
                            fallbackSolanaPayTransfer(cleanRecipient, tokenAmount, tokenSymbol, usdcEquivalent, memo, label, solanaPayUri)
                        }
                    }.onFailure {
                        // A failed transaction build is also handled by the Solana Pay transfer
                        // intent.
                        _uiState.update { it.copy(isSendingPayment = false) }
                        fallbackSolanaPayTransfer(cleanRecipient, tokenAmount, tokenSymbol, usdcEquivalent, memo, label, solanaPayUri)
                    }
                } else {
                    _uiState.update { it.copy(isSendingPayment = false) }
                    fallbackSolanaPayTransfer(cleanRecipient, tokenAmount, tokenSymbol, usdcEquivalent, memo, label, solanaPayUri)
                }
            }
        } else {
            // Without a swap, the transfer intent opens right away, outside any coroutine and
            // without setting isSendingPayment.
            fallbackSolanaPayTransfer(cleanRecipient, tokenAmount, tokenSymbol, usdcEquivalent, memo, label, solanaPayUri)
        }
    }

    /**
     * Hands the Solana Pay URI to a wallet app and records the payment whatever the launch
     * outcome. The status is SUBMITTED when an app launched and PENDING otherwise. The paid token
     * itself is stored as the settlement symbol, with the caller's usdcEquivalent as the
     * settlement amount.
     */
    private fun fallbackSolanaPayTransfer(
        cleanRecipient: String,
        tokenAmount: Double,
        tokenSymbol: String,
        usdcEquivalent: Double,
        memo: String?,
        merchantLabel: String?,
        solanaPayUri: String
    ) {
        // The launch happens immediately. Its message is shown below without waiting for the
        // record write in the coroutine.
        val launchResult = walletManager.launchSolanaPayTransfer(solanaPayUri)
        val isSubmitted = launchResult is WalletLaunchResult.Launched
        viewModelScope.launch {
            repository.recordPayment(
                direction = PaymentDirection.SENT,
                amountDisplay = tokenAmount,
                currencyDisplay = tokenSymbol,
                usdcSettlementAmount = usdcEquivalent,
                settlementTokenSymbol = tokenSymbol,
                recipientAddress = cleanRecipient,
                merchantLabel = merchantLabel,
                memo = memo,
                solanaPayUri = solanaPayUri,
                status = if (isSubmitted) PaymentStatus.SUBMITTED else PaymentStatus.PENDING,
            )
            // The incoming request is cleared after every launch outcome, including NoWalletFound
            // and Error.
            _uiState.update { it.copy(incomingPayRequest = null) }
        }
        when (launchResult) {
            is WalletLaunchResult.Launched -> emitMessage(launchResult.message)
            is WalletLaunchResult.NoWalletFound -> emitMessage(launchResult.message)
            is WalletLaunchResult.Error -> emitMessage(launchResult.message)
        }
    }

    fun markPaymentConfirmed(recordId: Long) {
        viewModelScope.launch {
            repository.markPaymentStatus(recordId, PaymentStatus.CONFIRMED)
            emitMessage("Marked as confirmed")
        }
    }

    fun clearIncomingPayRequest() {
        _uiState.update { it.copy(incomingPayRequest = null) }
    }

    // ============================================================
    // Profile / Settings
    // ============================================================

    fun updateProfile(name: String, avatarUri: String?, avatarPreset: Int) {
        // The message is sent only after the preference write returns.
        viewModelScope.launch {
            profilePrefs.updateProfileIdentity(name, avatarUri, avatarPreset)
            emitMessage("Profile updated")
        }
    }

    /**
     * These three setters write the preference without any snackbar message.
     */
    fun setPreferUsdcSettlement(enabled: Boolean) {
        viewModelScope.launch { profilePrefs.setPreferUsdcSettlement(enabled) }
    }

    fun setPriceLiquidityAlerts(enabled: Boolean) {
        viewModelScope.launch { profilePrefs.setPriceLiquidityAlerts(enabled) }
    }

    fun setHapticFeedback(enabled: Boolean) {
        viewModelScope.launch { profilePrefs.setHapticFeedback(enabled) }
    }

    fun setDefaultCurrency(code: String) {
        viewModelScope.launch {
            profilePrefs.setDefaultCurrency(code)
            emitMessage("Default currency set to $code")
        }
    }

    fun clearRecentScans() {
        viewModelScope.launch {
            repository.clearRecentScans()
            emitMessage("Recent risk scans cleared")
        }
    }

    /**
     * tryEmit never suspends, so this can be called from plain UI callbacks as well as from
     * coroutines.
     */
    fun emitMessage(msg: String) {
        _snackbarEvents.tryEmit(msg)
    }

    class Factory(
        private val repository: VoidkinRepository,
        private val profilePrefs: ProfilePreferencesRepository,
        private val walletManager: SolanaWalletManager,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a VoidkinViewModel, so this factory must only be
         * asked for that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return VoidkinViewModel(repository, profilePrefs, walletManager) as T
        }
    }
}
