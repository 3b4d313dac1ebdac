/*
 * Hosts the app's single activity and its Compose root, which routes state from one shared view
 * model to four tab screens and a wallet sheet. onCreate builds the view model through a factory
 * fed by application-level objects, then passes it and an ActivityResultSender to VoidkinAppRoot.
 * The root collects five view-model flows, forwards snackbar events, turns NFC reader mode on for
 * the Pay tab, and maps Back presses to closing an open request or returning Home. Navigation is a
 * bottom bar on narrow windows and a side rail at 600 dp or wider, both built from the same tab
 * list and tabIcons.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.PaySubTab
import com.example.ui.VoidkinTab
import com.example.ui.VoidkinViewModel
import com.example.ui.components.WalletConnectSheet
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.PayScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.ScanAndBuyScreen
import com.example.ui.theme.VoidkinTheme
import com.example.ui.theme.CanvasIceWhite
import com.example.ui.theme.InkMuted
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SoftBorder
import com.example.ui.theme.SoftBlueContainer
import com.example.ui.theme.SoftBluePrimary
import com.example.util.NfcPaymentController
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

/**
 * Holds the view model and the result sender for the activity's lifetime. Both are lateinit, so
 * they must be assigned in onCreate before setContent's content reads them.
 */
class MainActivity : ComponentActivity() {

    private lateinit var viewModel: VoidkinViewModel
    /**
     * Handed to wallet connect, disconnect, swap and payment calls, which need an activity-scoped
     * sender that the view model does not own.
     */
    private lateinit var activityResultSender: ActivityResultSender

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars. The Scaffold's safeDrawing insets and the
        // navigation-bar insets below then pad the UI back out from under them.
        enableEdgeToEdge()

        // Created in onCreate, before the activity is started, because the sender registers for
        // activity results with this activity, and that registration must happen early.
        activityResultSender = ActivityResultSender(this)
        // The cast throws ClassCastException if the manifest's application class is not
        // VoidkinApplication.
        val app = application as VoidkinApplication
        // The factory supplies the view model's constructor arguments from application-scoped
        // objects, so those outlive any single activity instance.
        val factory = VoidkinViewModel.Factory(
            repository = app.repository,
            profilePrefs = app.profilePreferences,
            walletManager = app.walletManager
        )

        // The provider is keyed to this activity's ViewModelStore. After a configuration change
        // such as rotation it returns the existing instance, so the factory runs only when no
        // instance is stored yet.
        viewModel = ViewModelProvider(this, factory)[VoidkinViewModel::class.java]

        setContent {
            // The whole tree sits inside the theme, so MaterialTheme.typography in the nav items
            // reads the app's type styles.
            VoidkinTheme {
                VoidkinAppRoot(
                    activity = this,
                    activityResultSender = activityResultSender,
                    viewModel = viewModel
                )
            }
        }
    }
}

/**
 * State flows down as parameters and every user event goes back to the view model. Any emission
 * from the collected flows recomposes the parts that read it.
 */
@Composable
private fun VoidkinAppRoot(
    activity: ComponentActivity,
    activityResultSender: ActivityResultSender,
    viewModel: VoidkinViewModel
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value, so
    // background updates are not rendered.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val profile by viewModel.profile.collectAsStateWithLifecycle()
    val recentScans by viewModel.recentScans.collectAsStateWithLifecycle()
    val watchlist by viewModel.watchlist.collectAsStateWithLifecycle()
    val payments by viewModel.payments.collectAsStateWithLifecycle()

    // remember keeps one host state across recompositions. Creating a new one on each pass would
    // lose snackbars that are queued or showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // Events collector
    LaunchedEffect(Unit) {
        // Keyed on Unit, the collector starts once when the root enters composition and is
        // cancelled when it leaves. Recomposition does not restart it.
        viewModel.snackbarEvents.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // NFC reader dispatcher
    val activeRequest = uiState.activeRequest
    // A URI is offered for writing only when there is an active request with nfcArmed set. For
    // example, an open request that is not armed gives null, and no request at all also gives
    // null.
    val armedUri = if (activeRequest?.nfcArmed == true) activeRequest.solanaPayUri else null

    // The effect is disposed and rerun whenever the tab or the armed URI changes. Arming a request
    // on the Pay tab therefore re-enables reader mode with the new URI. On other tabs the body
    // enables nothing, and only the disposal result runs.
    DisposableEffect(uiState.selectedTab, armedUri) {
        if (uiState.selectedTab == VoidkinTab.PAY) {
            // A tag read goes through the same handler as scanned or pasted input. A write result
            // is reduced to a success flag plus the failure's localized message, which is null on
            // success.
            NfcPaymentController.enableReaderModeForWriteOrRead(
                activity = activity,
                payUriToWrite = armedUri,
                onTagRead = { uri ->
                    viewModel.handleScannedOrPastedInput(uri)
                },
                onTagWritten = { result ->
                    viewModel.onNfcTagWritten(result.isSuccess, result.exceptionOrNull()?.localizedMessage)
                }
            )
        }

        // The last expression is the effect's DisposableEffectResult. It runs before every rerun
        // caused by a key change, and when the root leaves composition.
        NfcReaderModeDisposable(activity)
    }

    // Hardware Back interceptor to navigate back to home tab instead of closing app directly
    BackHandler(enabled = uiState.selectedTab != VoidkinTab.HOME) {
        if (uiState.selectedTab == VoidkinTab.PAY && uiState.activeRequest != null) {
            // Close the active request view first
            viewModel.dismissActiveRequest()
        } else {
            viewModel.selectTab(VoidkinTab.HOME)
        }
    }

    // maxWidth is the window width available to this box. A 411 dp phone shows the bottom bar,
    // while an 840 dp tablet or unfolded screen shows the side rail.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val useNavRail = maxWidth >= 600.dp

        // With safeDrawing as content insets, innerPadding covers the bottom bar when it is
        // present, plus the system bars and cutouts.
        Scaffold(
            bottomBar = {
                if (!useNavRail) {
                    VoidkinBottomNavBar(
                        selectedTab = uiState.selectedTab,
                        onSelectTab = { tab -> viewModel.selectTab(tab) }
                    )
                }
            },
            snackbarHost = {
                SnackbarHost(
                    hostState = snackbarHostState,
                    snackbar = { data -> Snackbar(snackbarData = data) }
                )
            },
            containerColor = CanvasIceWhite,
            contentWindowInsets = WindowInsets.safeDrawing
        ) { innerPadding ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                horizontalArrangement = Arrangement.Start
            ) {
                // Optional NavigationRail side-nav on larger device widths
                if (useNavRail) {
                    // The rail takes its natural width at the start of the Row. The content Box
                    // after it takes the rest through weight(1f).
                    VoidkinNavRail(
                        selectedTab = uiState.selectedTab,
                        onSelectTab = { tab -> viewModel.selectTab(tab) }
                    )
                }

                // Main content area rendering selected screen
                Box(modifier = Modifier.weight(1f)) {
                    // Exactly one screen is shown, chosen by the selected tab. Adding a tab means
                    // adding a branch here and in tabIcons.
                    // The *Reference callbacks are function references over the view model; Kotlin
                    // types them through their FunctionReferenceImpl base, so each is cast to the
                    // function type it implements.
                    when (uiState.selectedTab) {
                        VoidkinTab.HOME -> {
                            // onRefreshBalance is the only inline lambda here; the other callbacks
                            // are view-model-backed objects.
                            HomeScreen(
                                state = uiState,
                                profile = profile,
                                recentScans = recentScans,
                                watchlist = watchlist,
                                onSelectTab = RootTabSelector(viewModel),
                                onOpenWalletSheet = WalletSheetOpener(viewModel),
                                onAnalyzeMint = TokenMintAnalyzer(viewModel),
                                onNavigateToPay = NavigateToPayReference(viewModel) as (PaySubTab) -> Unit,
                                onRefreshBalance = { viewModel.refreshWalletBalance() }
                            )
                        }

                        VoidkinTab.SCAN_BUY -> {
                            // onExecuteSwap adds the activity's result sender in front of the
                            // screen's four arguments and passes them through in the same order.
                            ScanAndBuyScreen(
                                state = uiState,
                                profile = profile,
                                watchlist = watchlist,
                                onScanInputChange = UpdateScanInputReference(viewModel) as (String) -> Unit,
                                onAnalyzeMint = AnalyzeTokenMintReference(viewModel) as (String) -> Unit,
                                onScannedOrPasted = { input -> viewModel.handleScannedOrPastedInput(input) },
                                onClearReport = RiskReportClearer(viewModel),
                                onToggleWatchlist = WatchlistToggler(viewModel),
                                onRequestBuyQuote = BuyQuoteRequester(viewModel),
                                onClearBuyQuote = BuyQuoteClearer(viewModel),
                                onExecuteSwap = { report, payMint, amount, onDone ->
                                    viewModel.executeBuySwap(activityResultSender, report, payMint, amount, onDone)
                                },
                                onOpenWalletSheet = OpenWalletSheetReference(viewModel) as () -> Unit,
                                onShowMessage = MessageEmitter(viewModel)
                            )
                        }

                        VoidkinTab.PAY -> {
                            // onSendPayment forwards eight positional arguments after the sender.
                            // Their order must match sendPayment's parameters, or values of the
                            // same type could land in the wrong slot without a compile error.
                            PayScreen(
                                state = uiState,
                                profile = profile,
                                paymentsHistory = payments,
                                onSelectPaySubTab = PaySubTabSelector(viewModel),
                                onSelectTab = PaySectionTabSelector(viewModel),
                                onGenerateRequest = PaymentRequestGenerator(viewModel),
                                onComputeUsdcSettlement = UsdcSettlementComputer(viewModel),
                                onRefreshFiatRates = FiatRatesRefresher(viewModel),
                                onToggleNfcArmed = NfcArmToggler(viewModel),
                                onDismissRequest = ActiveRequestDismisser(viewModel),
                                onReopenRequest = HistoryRequestReopener(viewModel),
                                onMarkConfirmed = PaymentConfirmationMarker(viewModel),
                                onClearIncomingRequest = IncomingPayRequestClearer(viewModel),
                                onLoadPayTokenPrice = PayTokenPriceLoader(viewModel),
                                onRequestSettlementQuote = PaySettlementQuoteRequester(viewModel),
                                onSendPayment = { recipient, amount, mint, decimals, sym, usdcEq, memo, label ->
                                    viewModel.sendPayment(
                                        activityResultSender, recipient, amount, mint, decimals, sym,
                                        usdcEq, memo, label
                                    )
                                },
                                onOpenWalletSheet = OpenWalletSheetAltReference(viewModel) as () -> Unit,
                                onShowMessage = EmitMessageReference(viewModel) as (String) -> Unit
                            )
                        }

                        VoidkinTab.PROFILE -> {
                            // Profile receives only the sizes of the recent-scan and watchlist
                            // lists, so it recomposes with the counts rather than the list
                            // contents.
                            ProfileScreen(
                                profile = profile,
                                recentScansSize = recentScans.size,
                                watchlistSize = watchlist.size,
                                onUpdateProfile = UpdateProfileReference(viewModel) as (String, String?, Int) -> Unit,
                                onSetDefaultCurrency = SetDefaultCurrencyReference(viewModel) as (String) -> Unit,
                                onSetPreferUsdcSettlement = SetPreferUsdcSettlementReference(viewModel) as (Boolean) -> Unit,
                                onSetPriceLiquidityAlerts = SetPriceLiquidityAlertsReference(viewModel) as (Boolean) -> Unit,
                                onSetHapticFeedback = SetHapticFeedbackReference(viewModel) as (Boolean) -> Unit,
                                onClearRecentScans = ClearRecentScansReference(viewModel) as () -> Unit,
                                onShowMessage = EmitMessageReference(viewModel) as (String) -> Unit
                            )
                        }
                    }
                }
            }
        }

        // Wallet options sheet overlay anchor
        if (uiState.walletSheetVisible) {
            // Drawn after the Scaffold in the same BoxWithConstraints, so the sheet lays over the
            // whole screen, navigation included. It leaves composition as soon as
            // walletSheetVisible turns false.
            WalletConnectSheet(
                profile = profile,
                isConnecting = uiState.isConnectingWallet,
                isSeekerDevice = uiState.isSeekerDevice,
                installedWallets = uiState.installedWallets,
                onDismiss = { viewModel.dismissWalletSheet() },
                onConnectMwa = { viewModel.connectMwaWallet(activityResultSender) },
                onConnectAddress = { address, name, isWatchOnly ->
                    viewModel.connectAddress(address, name, isWatchOnly)
                },
                onDisconnect = { viewModel.disconnectWallet(activityResultSender) },
                onCopied = { msg -> viewModel.emitMessage(msg) }
            )
        }
    }
}

/**
 * Used on windows narrower than 600 dp. A 1 dp divider separates the bar from the content above
 * it.
 */
@Composable
private fun VoidkinBottomNavBar(
    selectedTab: VoidkinTab,
    onSelectTab: (VoidkinTab) -> Unit
) {
    Column {
        HorizontalDivider(thickness = 1.dp, color = SoftBorder)
        // Navigation-bar insets keep the items above the gesture or button bar, which edge-to-edge
        // would otherwise overlap.
        NavigationBar(
            containerColor = PureWhite,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets.navigationBars
        ) {
            // Items follow the enum's declaration order, so reordering VoidkinTab reorders the bar
            // and the rail together.
            VoidkinTab.entries.forEach { tab ->
                val isSelected = tab == selectedTab
                val icons = tabIcons(tab)
                // The first icon in the pair is the filled one used for the selected tab; the
                // second is the outlined one.
                val icon = if (isSelected) icons.first else icons.second

                // Each item's test tag is "nav_" followed by the tab's route. The rail uses the
                // prefix "nav_rail_", so a test can target either bar.
                NavigationBarItem(
                    selected = isSelected,
                    onClick = { onSelectTab(tab) },
                    modifier = Modifier.testTag("nav_${tab.route}"),
                    icon = {
                        Icon(imageVector = icon, contentDescription = tab.label)
                    },
                    label = {
                        Text(
                            text = tab.label,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        indicatorColor = SoftBlueContainer,
                        selectedIconColor = SoftBluePrimary,
                        selectedTextColor = SoftBluePrimary,
                        unselectedIconColor = InkMuted,
                        unselectedTextColor = InkMuted
                    )
                )
            }
        }
    }
}

/**
 * Used at 600 dp and wider. It shows the same tabs, icons and colours as the bottom bar, but its
 * labels have no one-line limit.
 */
@Composable
private fun VoidkinNavRail(
    selectedTab: VoidkinTab,
    onSelectTab: (VoidkinTab) -> Unit
) {
    // The rail's insets come from a padding modifier, which keeps the items clear of the
    // navigation bar along the screen edge.
    NavigationRail(
        modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars),
        containerColor = PureWhite
    ) {
        VoidkinTab.entries.forEach { tab ->
            val isSelected = tab == selectedTab
            val icons = tabIcons(tab)
            // The selected tab gets the rounded icon and every other tab the outlined one, as in
            // the bottom bar.
            val icon = if (isSelected) icons.first else icons.second

            // Each item's test tag is "nav_rail_" followed by the tab's route.
            NavigationRailItem(
                selected = isSelected,
                onClick = { onSelectTab(tab) },
                modifier = Modifier.testTag("nav_rail_${tab.route}"),
                icon = {
                    Icon(imageVector = icon, contentDescription = tab.label)
                },
                label = {
                    Text(
                        text = tab.label,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                },
                colors = NavigationRailItemDefaults.colors(
                    indicatorColor = SoftBlueContainer,
                    selectedIconColor = SoftBluePrimary,
                    selectedTextColor = SoftBluePrimary,
                    unselectedIconColor = InkMuted,
                    unselectedTextColor = InkMuted
                )
            )
        }
    }
}

// Selected (rounded) and unselected (outlined) icon for each tab
private fun tabIcons(tab: VoidkinTab): Pair<ImageVector, ImageVector> {
    // The when has no else branch, so a new VoidkinTab fails to compile until its icon pair is
    // added here.
    return when (tab) {
        VoidkinTab.HOME -> Icons.Rounded.Home to Icons.Outlined.Home
        VoidkinTab.SCAN_BUY -> Icons.Rounded.QrCodeScanner to Icons.Outlined.QrCodeScanner
        VoidkinTab.PAY -> Icons.Rounded.Payments to Icons.Outlined.Payments
        VoidkinTab.PROFILE -> Icons.Rounded.Person to Icons.Outlined.Person
    }
}
