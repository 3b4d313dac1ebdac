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
    val context = LocalContext.current
    var cameraOn by rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraOn = granted
        if (!granted) onShowMessage("Camera permission is needed to scan QR codes.")
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("scan_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Scan & Buy", color = InkPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (cameraOn) {
            CameraQrScanner(onQrDetected = { text -> cameraOn = false; onScannedOrPasted(text) }, modifier = Modifier.fillMaxWidth().height(280.dp))
        }
        OutlinedButton(
            onClick = {
                when {
                    cameraOn -> cameraOn = false
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> cameraOn = true
                    else -> permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("camera_toggle_button"),
        ) { Text(if (cameraOn) "Close camera" else "Scan QR code") }
        OutlinedTextField(
            value = state.scanInput,
            onValueChange = onScanInputChange,
            label = { Text("Token mint, symbol, link or Solana Pay URI") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("scan_input"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = { onScannedOrPasted(state.scanInput) }, modifier = Modifier.testTag("analyze_button")) { Text("Analyze") }
            if (state.riskState != RiskAnalysisState.Idle) {
                OutlinedButton(onClick = onClearReport, modifier = Modifier.testTag("clear_report_button")) { Text("Clear") }
            }
        }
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
        when (val risk = state.riskState) {
            RiskAnalysisState.Idle -> Text("Pick a token above or paste an address to see its risk report.", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            is RiskAnalysisState.Loading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(strokeWidth = 2.dp)
                Text("Analysing ${Formatters.shortenAddress(risk.mintAddress)}…", color = InkMuted)
            }
            is RiskAnalysisState.Error -> Text(risk.message, color = RiskHighFg, modifier = Modifier.testTag("risk_error"))
            is RiskAnalysisState.Success -> {
                val report = risk.report
                ReportCard(report, watchlist.any { it.mintAddress == report.mintAddress }, onToggleWatchlist)
                BuyCard(state, profile, report, onRequestBuyQuote, onClearBuyQuote, onExecuteSwap, onOpenWalletSheet)
            }
        }
    }
}

@Composable
private fun ReportCard(report: TokenRiskReport, watched: Boolean, onToggleWatchlist: (TokenRiskReport) -> Unit) {
    VoidkinCard(Modifier.fillMaxWidth().testTag("risk_report")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TokenAvatar(report.symbol, report.logoUrl)
                Column(Modifier.weight(1f)) {
                    Text(report.symbol, color = InkPrimary, style = MaterialTheme.typography.titleMedium)
                    Text(report.name, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                }
                RiskBadge(report.riskLevel)
            }
            Text("Risk score ${report.riskScore}/100", color = InkPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("risk_score"))
            Text(report.riskExplanation, color = InkMuted, style = MaterialTheme.typography.bodySmall)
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
            SectionHeader("Market")
            Fact("Price", report.priceUsd?.let { usd(it) })
            Fact("24h change", report.priceChange24hPct?.let { Formatters.formatPercentChange(it) })
            Fact("Liquidity", report.liquidityUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("24h volume", report.volume24hUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("FDV", report.fdvUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("Market cap", report.marketCapUsd?.let { Formatters.formatCompactUsd(it) })
            Fact("Top pool", listOfNotNull(report.poolName, report.dexName).joinToString(" · ").ifEmpty { null })
            Fact("Mint authority", report.mintAuthorityStatus.label)
            Fact("Freeze authority", report.freezeAuthorityStatus.label)
            Fact("Largest holder", report.topHolderPct?.let { Formatters.formatPercent(it) })
            Fact("Top 10 holders", report.top10HoldersPct?.let { Formatters.formatPercent(it) })
            Text(report.dataSourceNote, color = InkMuted, style = MaterialTheme.typography.labelSmall)
            OutlinedButton(onClick = { onToggleWatchlist(report) }, modifier = Modifier.testTag("watchlist_toggle_button")) {
                Text(if (watched) "Remove from Watchlist" else "Add to Watchlist")
            }
        }
    }
}

@Composable
private fun Fact(label: String, value: String?) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = InkMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(value ?: "—", color = InkPrimary, style = MaterialTheme.typography.bodySmall)
    }
}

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
    var open by remember(report.mintAddress) { mutableStateOf(false) }
    // USDC, SOL and JUP, less the analysed token itself; the first one offered is the default.
    val payOptions = listOf(SolanaTokens.USDC_MINT, SolanaTokens.SOL_MINT, SolanaTokens.JUP_MINT)
        .filter { it != report.mintAddress }
        .map { SolanaTokens.byMint.getValue(it) }
    var payMint by remember(report.mintAddress) { mutableStateOf(payOptions.first().mintAddress) }
    var amountText by remember(report.mintAddress) { mutableStateOf("") }
    val close = { open = false; amountText = ""; onClearBuyQuote() }
    VoidkinCard(Modifier.fillMaxWidth().testTag("buy_card")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!open) {
                Button(onClick = { open = true }, modifier = Modifier.fillMaxWidth().testTag("buy_open_button")) { Text("Buy ${report.symbol}") }
                return@Column
            }
            Text("Pay with", color = InkMuted, style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                payOptions.forEach { token ->
                    FilterChip(
                        selected = payMint == token.mintAddress,
                        onClick = { payMint = token.mintAddress; onRequestBuyQuote(report, payMint, amountText.toDoubleOrNull()) },
                        label = { Text(token.symbol) },
                        modifier = Modifier.testTag("pay_with_${token.symbol}"),
                    )
                }
            }
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it; onRequestBuyQuote(report, payMint, it.toDoubleOrNull()) },
                label = { Text("Amount") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth().testTag("buy_amount_input"),
            )
            when (val quote = state.buyQuoteState) {
                SwapQuoteState.Idle -> {}
                SwapQuoteState.Loading -> Text("Fetching Jupiter quote…", color = InkMuted)
                is SwapQuoteState.Error -> Text(quote.message, color = RiskHighFg, modifier = Modifier.testTag("buy_quote_error"))
                is SwapQuoteState.Ready -> Column(Modifier.testTag("buy_quote")) {
                    Text("You receive ≈ ${amount(quote.quote.outAmountUi)} ${report.symbol}", color = InkPrimary, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Route ${quote.quote.routeLabel} · impact ${quote.quote.priceImpactPct?.let { Formatters.formatPercent(it) } ?: "—"} · slippage ${quote.quote.slippageBps / 100.0}%",
                        color = InkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (profile.walletAddress.isNullOrBlank()) {
                TextButton(onClick = onOpenWalletSheet) { Text("Connect a wallet to sign the swap") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val amountValue = amountText.toDoubleOrNull()
                Button(
                    onClick = { amountValue?.let { onExecuteSwap(report, payMint, it, close) } },
                    enabled = amountValue != null && amountValue > 0.0 && !state.isExecutingSwap,
                    modifier = Modifier.testTag("swap_button"),
                ) { Text(if (state.isExecutingSwap) "Swapping…" else "Swap") }
                OutlinedButton(onClick = close, modifier = Modifier.testTag("buy_close_button")) { Text("Close") }
            }
        }
    }
}
