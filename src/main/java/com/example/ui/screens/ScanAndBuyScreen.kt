package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.data.local.WatchlistEntity
import com.example.data.model.RiskLevel
import com.example.data.model.SolanaTokens
import com.example.data.model.TokenRiskReport
import com.example.data.model.UserProfile
import com.example.ui.RiskAnalysisState
import com.example.ui.SwapQuoteState
import com.example.ui.VoidkinUiState
import com.example.ui.components.CameraQrScanner
import com.example.ui.components.RiskBadge
import com.example.ui.components.SectionHeader
import com.example.ui.components.TokenAvatar
import com.example.ui.components.VoidkinCard
import com.example.ui.theme.InkMuted
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.RiskHighFg
import com.example.ui.theme.RiskLowFg
import com.example.ui.theme.RiskMedFg
import com.example.util.Formatters

/** Scan & Buy: input by text, chip or camera; the risk report; watchlist and buying. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScanAndBuyScreen(
    state: VoidkinUiState,
    profile: UserProfile,
    watchlist: List<WatchlistEntity>,
    onScanInputChange: (String) -> Unit,
    onAnalyzeMint: (String) -> Unit,
    onScannedOrPasted: (String) -> Unit,
    onClearReport: () -> Unit,
    onToggleWatchlist: (TokenRiskReport) -> Unit,
    onRequestBuyQuote: (TokenRiskReport, String, Double?) -> Unit,
    onClearBuyQuote: () -> Unit,
    onExecuteSwap: (TokenRiskReport, String, Double, () -> Unit) -> Unit,
    onOpenWalletSheet: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    // Read by the camera button to check the permission before opening the camera.
    val context = LocalContext.current
    // Saveable, so an open camera survives a rotation; it closes itself after each detection.
    var cameraOn by rememberSaveable { mutableStateOf(false) }
    // The camera opens only once permission is granted; a refusal is explained in a message
    // rather than leaving the button without effect.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraOn = granted
        if (!granted) onShowMessage("Camera permission is needed to scan QR codes.")
    }
    // The whole screen scrolls as one column, since the report and the buy card together are
    // taller than most screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("scan_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = "Scan & Buy",
            color = InkPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )

        // Camera: a detected code goes through the same handler as pasted text, so a token mint
        // opens its report and a Solana Pay link opens the Pay tab.
        if (cameraOn) {
            CameraQrScanner(
                onQrDetected = { text ->
                    cameraOn = false
                    onScannedOrPasted(text)
                },
                modifier = Modifier.fillMaxWidth().height(280.dp),
            )
        }
        // One button opens and closes the camera, asking for permission only when it is missing.
        OutlinedButton(
            onClick = {
                when {
                    cameraOn -> cameraOn = false
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED -> cameraOn = true
                    else -> permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("camera_toggle_button"),
        ) { Text(if (cameraOn) "Close camera" else "Scan QR code") }

        // Typed or pasted input: a mint, a symbol, a web link holding a mint, or a Solana Pay URI.
        // The text lives in the view model, so a chip or a scan can fill it in too.
        OutlinedTextField(
            value = state.scanInput,
            onValueChange = onScanInputChange,
            label = { Text("Token mint, symbol, link or Solana Pay URI") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("scan_input"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { onScannedOrPasted(state.scanInput) },
                modifier = Modifier.testTag("analyze_button"),
            ) { Text("Analyze") }
            // Clear appears only once there is a report, a load or an error to clear.
            if (state.riskState != RiskAnalysisState.Idle) {
                OutlinedButton(onClick = onClearReport, modifier = Modifier.testTag("clear_report_button")) {
                    Text("Clear")
                }
            }
        }

        // Quick-select chips analyse a known token directly; the chip whose mint is in the field
        // shows as selected.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SolanaTokens.quickSelectTokens.forEach { token ->
                FilterChip(
                    selected = state.scanInput == token.mintAddress,
                    onClick = { onAnalyzeMint(token.mintAddress) },
                    label = { Text(token.symbol) },
                    modifier = Modifier.testTag("quick_token_${token.symbol}"),
                )
            }
        }

        // The analysis: a hint before any input, a spinner while loading, the reason when it
        // fails, and the report with its buy card once it succeeds.
        when (val risk = state.riskState) {
            RiskAnalysisState.Idle -> Text(
                text = "Pick a token above or paste an address to see its risk report.",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            is RiskAnalysisState.Loading -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(strokeWidth = 2.dp)
                // Only the mint is known until the report arrives, so it stands in for the symbol.
                Text("Analysing ${Formatters.shortenAddress(risk.mintAddress)}…", color = InkMuted)
            }
            // The rejected input stays in the field above, so it can be corrected and tried again.
            is RiskAnalysisState.Error -> Text(
                text = risk.message,
                color = RiskHighFg,
                modifier = Modifier.testTag("risk_error"),
            )
            is RiskAnalysisState.Success -> {
                val report = risk.report
                // The buy card follows the report, so the token's risk is read before buying it.
                ReportCard(
                    report = report,
                    watched = watchlist.any { it.mintAddress == report.mintAddress },
                    onToggleWatchlist = onToggleWatchlist,
                )
                BuyCard(
                    state = state,
                    profile = profile,
                    report = report,
                    onRequestBuyQuote = onRequestBuyQuote,
                    onClearBuyQuote = onClearBuyQuote,
                    onExecuteSwap = onExecuteSwap,
                    onOpenWalletSheet = onOpenWalletSheet,
                )
            }
        }
    }
}

/** The risk report: level and score, the factors behind them, market facts and the watchlist. */
@Composable
private fun ReportCard(report: TokenRiskReport, watched: Boolean, onToggleWatchlist: (TokenRiskReport) -> Unit) {
    VoidkinCard(Modifier.fillMaxWidth().testTag("risk_report")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Identity and verdict: avatar, symbol and name, with the risk badge at the right.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TokenAvatar(report.symbol, report.logoUrl)
                Column(Modifier.weight(1f)) {
                    Text(report.symbol, color = InkPrimary, style = MaterialTheme.typography.titleMedium)
                    Text(report.name, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                }
                RiskBadge(report.riskLevel)
            }
            Text(
                text = "Risk score ${report.riskScore}/100",
                color = InkPrimary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.testTag("risk_score"),
            )
            // A sentence that sums up the verdict before the factors behind it.
            Text(report.riskExplanation, color = InkMuted, style = MaterialTheme.typography.bodySmall)

            // Each factor's title takes its own level's colour, so reassuring and worrying
            // findings read apart at a glance.
            report.factors.forEach { factor ->
                val color = when (factor.level) {
                    RiskLevel.LOW -> RiskLowFg
                    RiskLevel.MEDIUM -> RiskMedFg
                    RiskLevel.HIGH -> RiskHighFg
                }
                Column {
                    Text(factor.title, color = color, style = MaterialTheme.typography.labelLarge)
                    Text(factor.detail, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Market facts; a value the services did not give shows as a dash.
            SectionHeader("Market")
            Fact("Price", report.priceUsd?.let { Formatters.formatUsd(it) })
            Fact("24h change", report.priceChange24hPct?.let { Formatters.formatPercentChange(it) })
            Fact("Liquidity", report.liquidityUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("24h volume", report.volume24hUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("FDV", report.fdvUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("Market cap", report.marketCapUsd?.let { Formatters.formatCompactUsd(it) })
            // Pool and DEX are joined when both are known; with neither the row shows a dash.
            Fact("Top pool", listOfNotNull(report.poolName, report.dexName).joinToString(" · ").ifEmpty { null })
            Fact("Mint authority", report.mintAuthorityStatus.label)
            Fact("Freeze authority", report.freezeAuthorityStatus.label)
            Fact("Largest holder", report.topHolderPct?.let { Formatters.formatPercent(it) })
            Fact("Top 10 holders", report.top10HoldersPct?.let { Formatters.formatPercent(it) })
            // Where the figures came from, so a report built from partial data says so.
            Text(report.dataSourceNote, color = InkMuted, style = MaterialTheme.typography.labelSmall)
            // The label follows the stored watchlist, not the report, so it changes once the
            // toggle has been saved.
            OutlinedButton(
                onClick = { onToggleWatchlist(report) },
                modifier = Modifier.testTag("watchlist_toggle_button"),
            ) { Text(if (watched) "Remove from Watchlist" else "Add to Watchlist") }
        }
    }
}

/** A label on the left and its value, or a dash, on the right. */
@Composable
private fun Fact(label: String, value: String?) {
    // Weight pushes every value to the right edge, whatever the label's length.
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = InkMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(value ?: "—", color = InkPrimary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Buying the analysed token through Jupiter: what to pay with, how much, the quote and the swap. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BuyCard(
    state: VoidkinUiState,
    profile: UserProfile,
    report: TokenRiskReport,
    onRequestBuyQuote: (TokenRiskReport, String, Double?) -> Unit,
    onClearBuyQuote: () -> Unit,
    onExecuteSwap: (TokenRiskReport, String, Double, () -> Unit) -> Unit,
    onOpenWalletSheet: () -> Unit,
) {
    // Keyed on the mint, so analysing another token starts a closed, empty card.
    var open by remember(report.mintAddress) { mutableStateOf(false) }
    // USDC, SOL and JUP, less the analysed token itself; the first one offered is the default.
    val payOptions = listOf(SolanaTokens.USDC_MINT, SolanaTokens.SOL_MINT, SolanaTokens.JUP_MINT)
        .filter { it != report.mintAddress }
        .map { SolanaTokens.byMint.getValue(it) }
    var payMint by remember(report.mintAddress) { mutableStateOf(payOptions.first().mintAddress) }
    // The amount is in the pay-with token's units, as Jupiter quotes an exact input.
    var amountText by remember(report.mintAddress) { mutableStateOf("") }
    // Closing also drops the quote, so a reopened card never shows one for an old amount.
    val close = {
        open = false
        amountText = ""
        onClearBuyQuote()
    }
    VoidkinCard(Modifier.fillMaxWidth().testTag("buy_card")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Closed, the card is a single button, which keeps the report above it in view.
            if (!open) {
                Button(
                    onClick = { open = true },
                    modifier = Modifier.fillMaxWidth().testTag("buy_open_button"),
                ) { Text("Buy ${report.symbol}") }
                return@Column
            }

            // Each change of token or amount asks for a new quote; the view model debounces.
            Text("Pay with", color = InkMuted, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                payOptions.forEach { token ->
                    // A new token is quoted at once for the amount already typed.
                    FilterChip(
                        selected = payMint == token.mintAddress,
                        onClick = {
                            payMint = token.mintAddress
                            onRequestBuyQuote(report, payMint, amountText.toDoubleOrNull())
                        },
                        label = { Text(token.symbol) },
                        modifier = Modifier.testTag("pay_with_${token.symbol}"),
                    )
                }
            }
            OutlinedTextField(
                value = amountText,
                onValueChange = {
                    amountText = it
                    onRequestBuyQuote(report, payMint, it.toDoubleOrNull())
                },
                label = { Text("Amount") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth().testTag("buy_amount_input"),
            )

            // The quote: what the swap would give, by which route, at what impact and slippage.
            when (val quote = state.buyQuoteState) {
                SwapQuoteState.Idle -> {}
                SwapQuoteState.Loading -> Text("Fetching Jupiter quote…", color = InkMuted)
                is SwapQuoteState.Error -> Text(
                    text = quote.message,
                    color = RiskHighFg,
                    modifier = Modifier.testTag("buy_quote_error"),
                )
                is SwapQuoteState.Ready -> Column(Modifier.testTag("buy_quote")) {
                    // Jupiter may leave the price impact out; it then shows as a dash.
                    val impact = quote.quote.priceImpactPct?.let { Formatters.formatPercent(it) } ?: "—"
                    Text(
                        text = "You receive ≈ ${Formatters.formatAmount(quote.quote.outAmountUi)} ${report.symbol}",
                        color = InkPrimary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = "Route ${quote.quote.routeLabel} · impact $impact · slippage ${quote.quote.slippageBps / 100.0}%",
                        color = InkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Without a wallet the swap still works (the wallet adapter connects, or Jupiter's
            // web page opens), but connecting first lets the swap be signed here.
            if (profile.walletAddress.isNullOrBlank()) {
                TextButton(onClick = onOpenWalletSheet) { Text("Connect a wallet to sign the swap") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Parsed once, for both the button's state and its action.
                val amountValue = amountText.toDoubleOrNull()
                // Swap needs a positive amount and is off while a swap is under way.
                Button(
                    onClick = { amountValue?.let { onExecuteSwap(report, payMint, it, close) } },
                    enabled = amountValue != null && amountValue > 0.0 && !state.isExecutingSwap,
                    modifier = Modifier.testTag("swap_button"),
                ) { Text(if (state.isExecutingSwap) "Swapping…" else "Swap") }
                OutlinedButton(onClick = close, modifier = Modifier.testTag("buy_close_button")) {
                    Text("Close")
                }
            }
        }
    }
}
