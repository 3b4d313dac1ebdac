package com.example.ui

import com.example.data.model.InstalledWalletInfo
import com.example.data.model.ParsedSolanaPayRequest
import com.example.data.model.WalletHolding

/**
 * Immutable screen state, changed only through copy(). fiatRatesPerUsdc starts with USD and USDC
 * at 1.0, so those two currencies have a rate before any rates load. payTokenPrice
 * likewise starts at 1.0.
 */
data class VoidkinUiState(
    // Navigation
    val selectedTab: VoidkinTab = VoidkinTab.HOME,
    val paySubTab: PaySubTab = PaySubTab.REQUEST,

    // Wallet connection
    val walletSheetVisible: Boolean = false,
    /** True while a wallet connection is in progress. */
    val isConnectingWallet: Boolean = false,
    /** Whether the app runs on a Seeker device. */
    val isSeekerDevice: Boolean = false,
    val installedWallets: List<InstalledWalletInfo> = emptyList(),

    // Wallet balance / holdings
    val isLoadingBalances: Boolean = false,
    val walletHoldings: List<WalletHolding> = emptyList(),
    val walletValueUsd: Double = 0.0,
    val balanceError: String? = null,

    // Link / scan
    val scanInput: String = "",

    // Risk analysis and swap quotes
    val riskState: RiskAnalysisState = RiskAnalysisState.Idle,
    val buyQuoteState: SwapQuoteState = SwapQuoteState.Idle,
    val isExecutingSwap: Boolean = false,

    // Fiat rates per USDC
    val fiatRatesPerUsdc: Map<String, Double> = mapOf("USD" to 1.0, "USDC" to 1.0),
    val isLoadingFiat: Boolean = false,
    val fiatRatesUpdatedAt: Long? = null,

    // Pay / request
    val activeRequest: ActivePaymentRequest? = null,
    val incomingPayRequest: ParsedSolanaPayRequest? = null,
    val payTokenPrice: Double = 1.0,
    /** The mint payTokenPrice was loaded for; null until a price loads. */
    val payTokenPriceMint: String? = null,
    /** Decimals read from the chain for pay tokens outside the quick-select list, by mint. */
    val payTokenDecimals: Map<String, Int> = emptyMap(),
    val payQuoteState: SwapQuoteState = SwapQuoteState.Idle,
    val isSendingPayment: Boolean = false
)
