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
    // One lazy list for the whole screen, so the header scrolls away with the content and long
    // watchlists or scan histories are composed only as they come into view.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("home_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The shared header: the avatar opens Profile and the wallet pill opens the wallet sheet.
        item {
            VoidkinTopHeader(
                profile,
                onProfileClick = { onSelectTab(VoidkinTab.PROFILE) },
                onWalletClick = onOpenWalletSheet,
            )
        }
        // The wallet card sits in a padded column because lazy items have no content padding of
        // their own; the header above spans the full width.
        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                WalletCard(state, profile, onOpenWalletSheet, onRefreshBalance)
            }
        }

        // Quick actions: equal thirds, each opening the tab or Pay section that does the job.
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                QuickAction("Scan", Icons.Rounded.QrCodeScanner, Modifier.weight(1f)) { onSelectTab(VoidkinTab.SCAN_BUY) }
                QuickAction("Request", Icons.Rounded.CallReceived, Modifier.weight(1f)) { onNavigateToPay(PaySubTab.REQUEST) }
                QuickAction("Pay", Icons.Rounded.Send, Modifier.weight(1f)) { onNavigateToPay(PaySubTab.PAY) }
            }
        }

        // Watchlist: tapping a row analyses the token again, which also refreshes its snapshot.
        item { SectionHeader("Watchlist", modifier = Modifier.padding(horizontal = 20.dp)) }
        // With nothing watched the section still shows, so the user learns where watched tokens go.
        if (watchlist.isEmpty()) {
            item {
                EmptyStateCard(
                    icon = Icons.Rounded.Star,
                    title = "No tokens watched yet",
                    subtitle = "Analyse a token and add it to your watchlist.",
                    testTag = "watchlist_empty",
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
        }
        // The keys are prefixed because one mint may be both watched and recently scanned, and
        // lazy keys must be unique across the whole list.
        items(watchlist, key = { "w_" + it.mintAddress }) { item ->
            TokenRow(
                symbol = item.symbol,
                name = item.name,
                logoUrl = item.logoUrl,
                priceUsd = item.priceUsd,
                change24hPct = item.priceChange24hPct,
                riskLevel = item.riskLevel,
                modifier = Modifier.testTag("watchlist_row_${item.symbol}"),
            ) { onAnalyzeMint(item.mintAddress) }
        }

        // Recent scans, newest first as the DAO returns them.
        item { SectionHeader("Recent Scans", modifier = Modifier.padding(horizontal = 20.dp)) }
        // The empty state offers the way to a first scan.
        if (recentScans.isEmpty()) {
            item {
                EmptyStateCard(
                    icon = Icons.Rounded.History,
                    title = "No scans yet",
                    subtitle = "Scanned and pasted tokens appear here.",
                    actionLabel = "Scan a token",
                    onAction = { onSelectTab(VoidkinTab.SCAN_BUY) },
                    testTag = "recent_empty",
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
        }
        items(recentScans, key = { "r_" + it.mintAddress }) { scan ->
            TokenRow(
                symbol = scan.symbol,
                name = scan.name,
                logoUrl = scan.logoUrl,
                priceUsd = scan.priceUsd,
                change24hPct = scan.priceChange24hPct,
                riskLevel = scan.riskLevel,
                modifier = Modifier.testTag("recent_row_${scan.symbol}"),
            ) { onAnalyzeMint(scan.mintAddress) }
        }
        // Bottom breathing room above the navigation bar.
        item { Spacer(Modifier.size(12.dp)) }
    }
}

/** The total in USD, the connected wallet and its holdings, or an invitation to connect one. */
@Composable
private fun WalletCard(
    state: VoidkinUiState,
    profile: UserProfile,
    onConnect: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The card is always shown, connected or not, so Home keeps the same layout in both cases.
    VoidkinCard(Modifier.fillMaxWidth().testTag("wallet_card")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The total leads the card; the refresh control sits at its right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Wallet balance", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                    Text(
                        text = Formatters.formatUsd(state.walletValueUsd),
                        color = InkPrimary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("wallet_total"),
                    )
                }
                // The spinner takes the refresh button's place while balances load, so a second
                // refresh cannot start; with no wallet there is nothing to refresh.
                if (state.isLoadingBalances) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                } else if (!profile.walletAddress.isNullOrBlank()) {
                    IconButton(onClick = onRefresh, modifier = Modifier.testTag("refresh_balance_button")) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Refresh balance", tint = SoftBluePrimary)
                    }
                }
            }
            // Without a wallet the card invites a connection; with one it names the provider and a
            // shortened address in the monospaced face used for addresses throughout the app.
            if (profile.walletAddress.isNullOrBlank()) {
                EmptyStateCard(
                    icon = Icons.Rounded.AccountBalanceWallet,
                    title = "No wallet connected",
                    subtitle = "Connect a wallet or paste a public address to see live balances.",
                    actionLabel = "Connect wallet",
                    onAction = onConnect,
                    testTag = "connect_wallet_card",
                )
            } else {
                Text(
                    text = "${profile.walletProvider ?: "Wallet"} · ${Formatters.shortenAddress(profile.walletAddress, 6, 6)}",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = JetBrainsMono),
                )
            }
            // A failed load keeps the last holdings on screen and explains why they are stale.
            state.balanceError?.let { Text(it, color = RiskHighFg, style = MaterialTheme.typography.bodySmall) }
            // Holdings arrive sorted by USD value, largest first.
            state.walletHoldings.forEach { HoldingRow(it) }
        }
    }
}

/** One holding: avatar, symbol, amount at its price, and its value on the right. */
@Composable
private fun HoldingRow(holding: WalletHolding) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("holding_${holding.symbol}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A smaller avatar than the token rows', as holdings sit inside the wallet card.
        TokenAvatar(holding.symbol, holding.logoUrl, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(holding.symbol, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
            Text(
                text = "${Formatters.formatAmount(holding.amount)} · ${Formatters.formatUsd(holding.priceUsd)}",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The value, which also decides the holding's place in the list.
        Text(Formatters.formatUsd(holding.valueUsd), color = InkPrimary, style = MaterialTheme.typography.titleSmall)
    }
}

/** A square shortcut card; its test tag follows the label ("quick_scan", "quick_pay"). */
@Composable
private fun QuickAction(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    VoidkinCard(modifier.testTag("quick_${label.lowercase()}"), onClick = onClick) {
        Column(Modifier.padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Decorative: the label below names the action.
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
    // List rows sit flatter than the wallet card (1dp), and carry the screen's side padding
    // themselves because they are lazy items.
    VoidkinCard(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp),
        elevation = 1.dp,
        onClick = onClick,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            TokenAvatar(symbol, logoUrl)
            Spacer(Modifier.width(12.dp))
            // Weight lets a long name take the free width and end on one line, never pushing the
            // price or the badge off the row.
            Column(Modifier.weight(1f)) {
                Text(symbol, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
                Text(name, color = InkMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            // Stored snapshots may lack a price or a change; a missing price shows a dash and a
            // missing change shows nothing.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = priceUsd?.let { Formatters.formatUsd(it) } ?: "—",
                    color = InkPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
                change24hPct?.let {
                    Text(
                        text = Formatters.formatPercentChange(it),
                        color = if (it >= 0) RiskLowFg else RiskHighFg,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // The level is stored as a string; one that no longer parses shows as Medium.
            RiskBadge(parseRiskLevel(riskLevel), compact = true)
        }
    }
}
