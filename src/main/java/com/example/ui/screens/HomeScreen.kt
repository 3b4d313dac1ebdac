package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CallReceived
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.RecentScanEntity
import com.example.data.local.WatchlistEntity
import com.example.data.model.UserProfile
import com.example.data.model.WalletHolding
import com.example.ui.PaySubTab
import com.example.ui.VoidkinTab
import com.example.ui.VoidkinUiState
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.RiskBadge
import com.example.ui.components.SectionHeader
import com.example.ui.components.TokenAvatar
import com.example.ui.components.VoidkinCard
import com.example.ui.components.VoidkinTopHeader
import com.example.ui.components.parseRiskLevel
import com.example.ui.theme.InkMuted
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.RiskHighFg
import com.example.ui.theme.RiskLowFg
import com.example.ui.theme.SoftBluePrimary
import com.example.util.Formatters

/** Home: the wallet's balances, quick actions, the watchlist and recent scans. */
@Composable
fun HomeScreen(
    state: VoidkinUiState,
    profile: UserProfile,
    recentScans: List<RecentScanEntity>,
    watchlist: List<WatchlistEntity>,
    onSelectTab: (VoidkinTab) -> Unit,
    onOpenWalletSheet: () -> Unit,
    onAnalyzeMint: (String) -> Unit,
    onNavigateToPay: (PaySubTab) -> Unit,
    onRefreshBalance: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("home_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            VoidkinTopHeader(profile, onProfileClick = { onSelectTab(VoidkinTab.PROFILE) }, onWalletClick = onOpenWalletSheet)
        }
        item { Column(Modifier.padding(horizontal = 20.dp)) { WalletCard(state, profile, onOpenWalletSheet, onRefreshBalance) } }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                QuickAction("Scan", Icons.Rounded.QrCodeScanner, Modifier.weight(1f)) { onSelectTab(VoidkinTab.SCAN_BUY) }
                QuickAction("Request", Icons.Rounded.CallReceived, Modifier.weight(1f)) { onNavigateToPay(PaySubTab.REQUEST) }
                QuickAction("Pay", Icons.Rounded.Send, Modifier.weight(1f)) { onNavigateToPay(PaySubTab.PAY) }
            }
        }
        item { SectionHeader("Watchlist", modifier = Modifier.padding(horizontal = 20.dp)) }
        if (watchlist.isEmpty()) {
            item {
                EmptyStateCard(
                    Icons.Rounded.Star, "No tokens watched yet", "Analyse a token and add it to your watchlist.",
                    testTag = "watchlist_empty", modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
        }
        items(watchlist, key = { "w_" + it.mintAddress }) { item ->
            TokenRow(
                item.symbol, item.name, item.logoUrl, item.priceUsd, item.priceChange24hPct, item.riskLevel,
                Modifier.testTag("watchlist_row_${item.symbol}"),
            ) { onAnalyzeMint(item.mintAddress) }
        }
        item { SectionHeader("Recent Scans", modifier = Modifier.padding(horizontal = 20.dp)) }
        if (recentScans.isEmpty()) {
            item {
                EmptyStateCard(
                    Icons.Rounded.History, "No scans yet", "Scanned and pasted tokens appear here.",
                    actionLabel = "Scan a token", onAction = { onSelectTab(VoidkinTab.SCAN_BUY) },
                    testTag = "recent_empty", modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
        }
        items(recentScans, key = { "r_" + it.mintAddress }) { scan ->
            TokenRow(
                scan.symbol, scan.name, scan.logoUrl, scan.priceUsd, scan.priceChange24hPct, scan.riskLevel,
                Modifier.testTag("recent_row_${scan.symbol}"),
            ) { onAnalyzeMint(scan.mintAddress) }
        }
        item { Spacer(Modifier.size(12.dp)) }
    }
}

@Composable
private fun WalletCard(state: VoidkinUiState, profile: UserProfile, onConnect: () -> Unit, onRefresh: () -> Unit) {
    VoidkinCard(Modifier.fillMaxWidth().testTag("wallet_card")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Wallet balance", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                    Text(
                        usd(state.walletValueUsd),
                        color = InkPrimary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("wallet_total"),
                    )
                }
                if (state.isLoadingBalances) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                } else if (!profile.walletAddress.isNullOrBlank()) {
                    IconButton(onClick = onRefresh, modifier = Modifier.testTag("refresh_balance_button")) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Refresh balance", tint = SoftBluePrimary)
                    }
                }
            }
            if (profile.walletAddress.isNullOrBlank()) {
                EmptyStateCard(
                    Icons.Rounded.AccountBalanceWallet, "No wallet connected",
                    "Connect a wallet or paste a public address to see live balances.",
                    actionLabel = "Connect wallet", onAction = onConnect, testTag = "connect_wallet_card",
                )
            } else {
                Text(
                    "${profile.walletProvider ?: "Wallet"} · ${Formatters.shortenAddress(profile.walletAddress, 6, 6)}",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = JetBrainsMono),
                )
            }
            state.balanceError?.let { Text(it, color = RiskHighFg, style = MaterialTheme.typography.bodySmall) }
            state.walletHoldings.forEach { HoldingRow(it) }
        }
    }
}

@Composable
private fun HoldingRow(holding: WalletHolding) {
    Row(Modifier.fillMaxWidth().testTag("holding_${holding.symbol}"), verticalAlignment = Alignment.CenterVertically) {
        TokenAvatar(holding.symbol, holding.logoUrl, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(holding.symbol, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
            Text(
                "${amount(holding.amount)} · ${usd(holding.priceUsd)}",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(usd(holding.valueUsd), color = InkPrimary, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun QuickAction(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    VoidkinCard(modifier.testTag("quick_${label.lowercase()}"), onClick = onClick) {
        Column(Modifier.padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = SoftBluePrimary)
            Text(label, color = InkPrimary, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** A token line for the watchlist and recent scans: avatar, name, price, change and risk. */
@Composable
internal fun TokenRow(
    symbol: String,
    name: String,
    logoUrl: String?,
    priceUsd: Double?,
    change24hPct: Double?,
    riskLevel: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    VoidkinCard(modifier.fillMaxWidth().padding(horizontal = 20.dp), elevation = 1.dp, onClick = onClick) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(symbol, logoUrl)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(symbol, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
                Text(name, color = InkMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(priceUsd?.let { usd(it) } ?: "—", color = InkPrimary, style = MaterialTheme.typography.titleSmall)
                change24hPct?.let {
                    Text(
                        Formatters.formatPercentChange(it),
                        color = if (it >= 0) RiskLowFg else RiskHighFg,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            RiskBadge(parseRiskLevel(riskLevel), compact = true)
        }
    }
}

/** Dollars with cents, or with more digits for prices under a cent. */
internal fun usd(value: Double): String =
    if (value != 0.0 && kotlin.math.abs(value) < 0.01) String.format(java.util.Locale.US, "$%.8f", value).trimEnd('0')
    else String.format(java.util.Locale.US, "$%,.2f", value)

/** Token amounts with up to six decimals and no trailing zeros. */
internal fun amount(value: Double): String =
    String.format(java.util.Locale.US, "%,.6f", value).trimEnd('0').trimEnd('.')
