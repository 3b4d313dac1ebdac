/*
 * Drives MainActivity under Robolectric through Compose test tags to check the app's
 * network-backed jobs from input to stored result: syncing a wallet by address, rating tokens,
 * refreshing the watchlist, quoting and swapping, and creating and paying Solana Pay requests. The
 * init block starts StubServices before the rule builds the activity, so every request the app
 * makes goes to the local server. Each test starts from stores cleared by
 * AppTestSupport.resetStores. The helpers analyse and openBuy navigate and feed input. text reads
 * what the screen renders, and payments reads the Room rows, so each test can check both the UI
 * and the database.
 */
package com.example

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.example.AppTestSupport.profile
import com.example.AppTestSupport.waitForMessage
import com.example.AppTestSupport.waitForTag
import com.example.AppTestSupport.waitForText
import com.example.AppTestSupport.waitOnScreen
import com.example.data.local.PaymentRecordEntity
import com.example.data.local.VoidkinDatabase
import com.example.data.model.SolanaTokens
import com.example.ui.RiskAnalysisState
import com.example.ui.VoidkinTab
import com.example.ui.VoidkinViewModel
import com.example.util.SolanaPayParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs that reach CoinGecko, GeckoTerminal, Jupiter and Solana RPC, here the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NetworkJobsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the rule below is created and the activity starts. StubServices.start returns early once
     * SOLANA_RPC_URL is set, so only one server runs per JVM.
     */
    init {
        StubServices.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so the database singleton is looked up through the
     * activity only when a test body runs, after the rule has launched it.
     */
    private val db get() = VoidkinDatabase.getInstance(rule.activity)
    /**
     * The tests expect this mint to analyse as High Risk with active mint and freeze authorities,
     * to be stored with symbol RUGZ, and to be priced at $0.0042 with 9 decimals.
     */
    private val rugz = "RuGPu11TokenWithActiveAuthorities1111111111"
    /**
     * The recipient of every pay link in these tests; it must come back unchanged as the stored
     * record's recipientAddress.
     */
    private val merchant = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"

    /**
     * Clears the stores so that checks such as payments().single() and the two-entry scan list see
     * only this test's rows.
     */
    @Before
    fun reset() = AppTestSupport.resetStores()

    /** The texts under the node with [tag], joined by new lines. */
    private fun text(tag: String): String {
        // Depth first: the node's own Text values come first, then each child's in order. Reading
        // the unmerged tree keeps nested texts as separate entries.
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
        // fetchSemanticsNode throws when the tag is missing or matches more than one node, so
        // callers wait for the tag first.
        return walk(rule.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n")
    }

    /**
     * first() takes the Flow's current emission and cancels the collection, giving a snapshot of
     * the table at this moment.
     */
    private fun payments(): List<PaymentRecordEntity> = runBlocking { db.paymentRecordDao().observePayments().first() }

    /**
     * The same path a user takes: the input can be a mint, a token page URL or a solana: pay link,
     * and the app decides which kind it is.
     */
    private fun analyse(input: String) {
        rule.onNodeWithTag("nav_scan_buy").performClick()
        rule.onNodeWithTag("scan_input").performTextInput(input)
        rule.onNodeWithTag("analyze_button").performClick()
    }

    /** Analyses a quick-select token and opens its Buy card. */
    private fun openBuy(symbol: String) {
        // The quick-select chip starts the analysis. The Buy button appears only after a result,
        // hence the wait.
        rule.onNodeWithTag("nav_scan_buy").performClick()
        rule.onNodeWithTag("quick_token_$symbol").performClick()
        rule.waitForTag("buy_open_button")
        // performScrollTo is needed because on the 891dp-high screen the card can sit below the
        // fold, and clicks need the node in view.
        rule.onNodeWithTag("buy_open_button").performScrollTo().performClick()
    }

    /**
     * The wallet has to be installed before the connect button is pressed, because connecting
     * looks for a wallet app at that moment.
     */
    private fun connectStandInWallet() {
        AppTestSupport.installStandInWallet()
        rule.onNodeWithTag("header_wallet_pill").performClick()
        rule.onNodeWithTag("mwa_connect_button").performClick()
        rule.waitForText("Connected Stand-in Wallet")
    }

    @Test
    fun walletByAddressLoadsValuedHoldingsAndABadAddressIsRefused() {
        // Opening the header pill shows the address entry.
        rule.onNodeWithTag("header_wallet_pill").performClick()
        rule.onNodeWithTag("wallet_address_input").performTextInput("not-an-address")
        // A malformed address keeps the sync button disabled, so no request is made.
        rule.onNodeWithTag("sync_address_button").assertIsNotEnabled()
        // performTextInput appends, so the bad text must be cleared before the real address is
        // typed.
        rule.onNodeWithTag("wallet_address_input").performTextClearance()
        rule.onNodeWithTag("wallet_address_input").performTextInput("HoLD2wa11etWithSo1AndSp1Tokens8yVbNqPzR4aKc")
        rule.onNodeWithTag("sync_address_button").performClick()
        rule.waitForTag("holding_USDC")
        // 12.5 × $150 = $1,875, 15,000,000 × $0.000021 = $315, and 250.5 USDC at $1 = $250.50;
        // together they make $2,440.50.
        assertEquals("$2,440.50", text("wallet_total"))
        // Sorted by value: 12.5 SOL at $150, 15M BONK at $0.000021, 250.5 USDC.
        val rows = listOf("SOL", "BONK", "USDC").map { rule.onNodeWithTag("holding_$it").fetchSemanticsNode().boundsInRoot.top }
        // Rows laid out top to bottom have rising top bounds, so an already sorted list means SOL
        // ($1,875) is above BONK ($315), which is above USDC ($250.50).
        assertEquals(rows.sorted(), rows)
        // Syncing by address alone stores a watch-only profile, with no signing wallet.
        assertEquals(true, profile().isWatchOnly)
    }

    @Test
    fun analysisRatesCleanAndRiskyTokensStoresScansAndReportsUnknownMints() {
        rule.onNodeWithTag("nav_scan_buy").performClick()
        rule.onNodeWithTag("quick_token_BONK").performClick()
        rule.waitForTag("risk_report")
        rule.onNodeWithText("Low Risk").assertExists()
        rule.onNodeWithText("Deep DEX liquidity").assertExists()

        // Clearing first makes the next waits match only the new report, not text left from the
        // BONK one.
        rule.onNodeWithTag("clear_report_button").performClick()
        // The token page URL form must resolve to the same mint as a bare address.
        rule.onNodeWithTag("scan_input").performTextInput("https://www.geckoterminal.com/solana/tokens/$rugz")
        rule.onNodeWithTag("analyze_button").performClick()
        rule.waitForText("High Risk")
        for (factor in listOf("Mint authority is active", "Freeze authority is active", "Thin pool liquidity", "High single-holder share", "Elevated 24h volatility")) {
            rule.onNodeWithText(factor).assertExists()
        }
        // The risk factors add up to more than 100, so the score is clamped, as RiskAnalyzerTest
        // also shows.
        assertEquals("Risk score 100/100", text("risk_score"))
        val scans = runBlocking { db.recentScanDao().observeRecentScans().first() }
        // Scans are listed newest first, so RUGZ, analysed second, comes before BONK.
        assertEquals(listOf("RUGZ", "BONK"), scans.map { it.symbol })
        assertEquals("ACTIVE", scans.first().mintAuthorityStatus)
        assertEquals(62.0, scans.first().topHolderPct!!, 0.001)

        rule.onNodeWithTag("clear_report_button").performClick()
        // A well-formed address that neither source knows should end in an error card, not a
        // report.
        rule.onNodeWithTag("scan_input").performTextInput("7xKXtg2CW87d97TXJSDpbD5jBkheTqA83TZRuJosgAsU")
        rule.onNodeWithTag("analyze_button").performClick()
        rule.waitForTag("risk_error")
        assertTrue(text("risk_error").startsWith("Token not found on CoinGecko or Solana Mainnet"))
    }

    @Test
    fun inputHandedOnWithoutATabSwitchIsLoadedWhereTheUserIs() {
        // ViewModelProvider scoped to the activity returns the same instance the screen observes,
        // so calls made here drive the visible UI.
        val viewModel = ViewModelProvider(rule.activity)[VoidkinViewModel::class.java]
        // runOnUiThread matches how the app calls this method from its own UI code.
        rule.runOnUiThread { viewModel.handleScannedOrPastedInput(rugz, autoSwitchTab = false) }
        // The condition is polled on idle until the analysis succeeds. The tab is read only after
        // that, so the check covers the finished load.
        rule.waitOnScreen("analysis") { rule.runOnIdle { viewModel.uiState.value.riskState is RiskAnalysisState.Success } }
        assertEquals(VoidkinTab.HOME, viewModel.uiState.value.selectedTab)
        // A pay link too is loaded without leaving the tab.
        rule.runOnUiThread { viewModel.handleScannedOrPastedInput("solana:$merchant?amount=1", autoSwitchTab = false) }
        // runOnIdle lets the pay link's handling settle before the tab is read.
        assertEquals(VoidkinTab.HOME, rule.runOnIdle { viewModel.uiState.value.selectedTab })
    }

    @Test
    fun watchlistTogglesAndANewScanRefreshesItsSnapshot() {
        analyse(SolanaTokens.JUP_MINT)
        rule.waitForTag("watchlist_toggle_button")
        rule.onNodeWithTag("watchlist_toggle_button").performScrollTo().performClick()
        rule.waitForMessage("JUP added to Watchlist")
        // Writing a $0.10, HIGH snapshot straight into the DAO makes the stored row differ from
        // the live $0.80, LOW data, so a refresh can be seen.
        runBlocking { db.watchlistDao().updateWatchlistSnapshot(SolanaTokens.JUP_MINT, 0.1, null, null, "HIGH") }

        rule.onNodeWithTag("nav_home").performClick()
        // The watchlist row sits further down the scrollable Home column.
        rule.onNodeWithTag("home_screen").performScrollToNode(hasTestTag("watchlist_row_JUP"))
        rule.waitOnScreen("the stored snapshot") { text("watchlist_row_JUP").contains("$0.10") }
        // Tapping the row opens a fresh analysis of JUP. That analysis should write the new price
        // and level back into the watchlist row.
        rule.onNodeWithTag("watchlist_row_JUP").performClick()
        rule.waitForTag("risk_report")
        rule.onNodeWithTag("nav_home").performClick()
        rule.onNodeWithTag("home_screen").performScrollToNode(hasTestTag("watchlist_row_JUP"))
        rule.waitOnScreen("the refreshed snapshot") { text("watchlist_row_JUP").contains("$0.80") }
        // single() also proves the refresh updated the existing row rather than adding a second
        // one.
        val item = runBlocking { db.watchlistDao().observeWatchlist().first().single() }
        assertEquals(0.8 to "LOW", item.priceUsd to item.riskLevel)
        rule.onNodeWithTag("watchlist_row_JUP").performClick()
        rule.waitForTag("watchlist_toggle_button")
        // Once the token is watchlisted, the toggle shows the remove label, so it is found by its
        // text.
        rule.onNodeWithText("Remove from Watchlist").performScrollTo().performClick()
        rule.waitForText("JUP removed from Watchlist")
        assertEquals(false, runBlocking { db.watchlistDao().isWatchlisted(SolanaTokens.JUP_MINT) })
    }

    @Test
    fun buyGetsAQuoteThenSwapsThroughTheWalletOrOpensJupiterWeb() {
        openBuy("BONK")
        rule.onNodeWithTag("buy_amount_input").performScrollTo().performTextInput("10")
        rule.waitForTag("buy_quote")
        // $10 of USDC at $0.000021 a BONK, less the price impact against the $7.8M pool.
        assertTrue(text("buy_quote"), text("buy_quote").startsWith("You receive ≈ 476,189.8"))

        // No wallet app: the swap continues on Jupiter's web page.
        rule.onNodeWithTag("swap_button").performScrollTo().performClick()
        // With no wallet app installed, the swap falls back to the web path, and this message
        // shows.
        rule.waitForMessage("No MWA wallet detected")

        AppTestSupport.installStandInWallet()
        // The test opens the card again and types the amount again before the second swap.
        rule.onNodeWithTag("buy_open_button").performScrollTo().performClick()
        rule.onNodeWithTag("buy_amount_input").performScrollTo().performTextInput("10")
        rule.waitForTag("buy_quote")
        rule.onNodeWithTag("swap_button").performScrollTo().performClick()
        rule.waitForText("Swap submitted! Tx:")
        // A swap signed through the wallet replaces the watch-only state with a connected address.
        assertEquals(false, profile().isWatchOnly)
        assertTrue(!profile().walletAddress.isNullOrBlank())
    }

    @Test
    fun buyPaysWithTheFirstOfferedTokenWhenTheAnalysedTokenIsUsdc() {
        openBuy("USDC")
        // The token being bought is not offered as a way to pay for it.
        rule.onNodeWithTag("pay_with_USDC").assertDoesNotExist()
        rule.onNodeWithTag("buy_amount_input").performScrollTo().performTextInput("1")
        rule.waitForTag("buy_quote")
        // SOL, the first chip offered, at $150.
        assertTrue(text("buy_quote"), text("buy_quote").startsWith("You receive ≈ 149.99"))
    }

    @Test
    fun requestInEurosSettlesInUsdcAtTheStandInRate() {
        rule.onNodeWithTag("nav_pay").performClick()
        rule.onNodeWithTag("currency_EUR").performClick()
        rule.onNodeWithTag("request_amount_input").performTextInput("92")
        // The settlement preview converts 92 EUR to 100 USDC, which implies 0.92 EUR per USD.
        rule.waitOnScreen("text") { text("settlement_preview").startsWith("≈ 100 USDC") }
        rule.onNodeWithTag("request_recipient_input").performTextInput(merchant)
        rule.onNodeWithTag("generate_request_button").performScrollTo().performClick()
        rule.waitForTag("active_request")
        assertEquals("Settles as 100 USDC", text("active_request_settlement"))
        // The request URI carries the settled amount in USDC, not the 92 typed in euros.
        assertEquals(100.0, SolanaPayParser.parseSolanaPayUri(text("request_uri"))!!.amount!!, 1e-9)
        val record = payments().single()
        // The stored record keeps the currency and amount the user typed, and the request stays
        // PENDING until it is paid.
        assertEquals("EUR" to 92.0, record.currency to record.amountDisplay)
        assertEquals("PENDING", record.status)
    }

    @Test
    fun requestWithUsdcSettlementOffAsksForItsWorthInSol() {
        rule.onNodeWithTag("nav_profile").performClick()
        // The test flips the USDC-settlement setting before opening Pay, so the request below is
        // made with it in the other state.
        rule.onNodeWithTag("setting_prefer_usdc").performScrollTo().performClick()
        rule.onNodeWithTag("nav_pay").performClick()
        rule.onNodeWithTag("request_amount_input").performTextInput("300")
        rule.onNodeWithTag("request_recipient_input").performTextInput(merchant)
        rule.onNodeWithTag("generate_request_button").performScrollTo().performClick()
        rule.waitForTag("active_request")
        // $300 at the stand-in's $150 a SOL.
        val request = SolanaPayParser.parseSolanaPayUri(text("request_uri"))!!
        // $300 / $150 = 2 SOL. Having no spl-token mint marks the request as native SOL.
        assertEquals(2.0 to null, request.amount to request.splTokenMint)
        // usdcSettlementAmount keeps the USD worth, 300, while the token is SOL.
        assertEquals("SOL" to 300.0, payments().single().let { it.payTokenSymbol to it.usdcSettlementAmount })
    }

    @Test
    fun scannedPayLinkIsPaidWithAnotherTokenAndSettledInUsdc() {
        connectStandInWallet()

        // A 10 USDC request with a label and memo, built with the same parser helpers the app
        // uses.
        val link = SolanaPayParser.buildSolanaPayUri(merchant, 10.0, SolanaTokens.USDC_MINT, label = "Coffee Cart", memo = "order 7")
        analyse(link)
        rule.waitForTag("incoming_request")
        rule.onNodeWithTag("pay_token_JUP").performClick()
        // 10 USDC / $0.80 = 12.5 JUP to pay.
        rule.waitOnScreen("text") { text("pay_token_price").startsWith("JUP price $0.80 · you pay 12.5 JUP") }
        rule.waitForTag("pay_settlement_quote")
        // The swap of 12.5 JUP into USDC is quoted slightly under 10 because of price impact.
        assertTrue(text("pay_settlement_quote"), text("pay_settlement_quote").startsWith("Settles as ≈ 9.99"))
        rule.onNodeWithTag("send_payment_button").performScrollTo().performClick()
        rule.waitForText("Paid & settled in USDC! Tx:")
        val record = payments().single()
        // After paying, the record holds what left the wallet, JUP, rather than the requested
        // USDC.
        assertEquals(listOf("SENT", "JUP", "CONFIRMED", merchant), listOf(record.direction, record.currency, record.status, record.recipientAddress))
        assertEquals(12.5, record.amountDisplay, 1e-9)
        // The settled USDC must fall within 0.10 below the requested 10.
        assertTrue(record.usdcSettlementAmount in 9.9..10.0)
        assertTrue(!record.txSignature.isNullOrBlank())
    }

    @Test
    fun payCardWaitsForTheChosenTokensOwnPrice() {
        // The pay card starts on USDC, which is priced at $1.00, so 5 USDC is due.
        analyse(SolanaPayParser.buildSolanaPayUri(merchant, 5.0, SolanaTokens.USDC_MINT))
        rule.waitOnScreen("text") { text("pay_token_price").startsWith("USDC price $1.00 · you pay 5 USDC") }
        // The server process is stopped, so the WIF price request can't be answered. The card must
        // show dashes and keep Send disabled rather than reuse the USDC price.
        StubServices.paused {
            rule.onNodeWithTag("pay_token_WIF").performClick()
            assertEquals("WIF price — · you pay — WIF", text("pay_token_price"))
            rule.onNodeWithTag("send_payment_button").assertIsNotEnabled()
        }
        // After the server resumes, 5 / 1.85 = 2.7027027…, shown to six decimals as 2.702703.
        rule.waitOnScreen("text") { text("pay_token_price") == "WIF price $1.85 · you pay 2.702703 WIF" }
        rule.onNodeWithTag("send_payment_button").assertIsEnabled()
    }

    @Test
    fun requestWithoutAnAmountTakesItFromThePayer() {
        // A link with only a label: the amount must come from the payer, so Send stays disabled
        // until one is typed.
        analyse("solana:$merchant?label=Tip%20Jar")
        rule.waitForTag("pay_amount_input")
        rule.onNodeWithTag("send_payment_button").assertIsNotEnabled()
        rule.onNodeWithTag("pay_amount_input").performTextInput("0.5")
        // 0.5 SOL × $150 = $75, which is stored below as usdcSettlementAmount.
        rule.waitOnScreen("text") { text("pay_token_price") == "SOL price $150.00 · you pay 0.5 SOL" }
        rule.onNodeWithTag("send_payment_button").performScrollTo().performClick()
        // No wallet app is connected in this test, so the payment is handed off and the card
        // clears.
        rule.waitForText("No external Solana wallet")
        rule.waitForTag("pay_empty")
        val record = payments().single()
        // The record stays PENDING because no signed transaction came back.
        assertEquals(listOf("SENT", "SOL", "PENDING"), listOf(record.direction, record.currency, record.status))
        assertEquals(0.5 to 75.0, record.amountDisplay to record.usdcSettlementAmount)
        // The handed-off URI carries the amount the payer typed.
        assertEquals(0.5, SolanaPayParser.parseSolanaPayUri(record.solanaPayUri)!!.amount!!, 1e-9)
    }

    @Test
    fun requestInATokenOutsideTheListIsPaidInThatTokenWithItsChainDecimals() {
        connectStandInWallet()

        analyse(SolanaPayParser.buildSolanaPayUri(merchant, 1000.0, rugz))
        // A token outside the list is shown by its shortened mint, and 1,000 at $0.0042 is worth
        // $4.20.
        rule.waitOnScreen("text") { text("pay_token_price") == "RuGP…1111 price $0.0042 · you pay 1,000 RuGP…1111" }
        // The test expects no USDC chip for a request made in a token outside the list.
        rule.onNodeWithTag("pay_token_USDC").assertDoesNotExist()
        rule.waitForTag("pay_settlement_quote")
        // $4.20 of RUGZ, which has 9 decimals on the stand-in chain.
        assertTrue(text("pay_settlement_quote"), text("pay_settlement_quote").startsWith("Settles as ≈ 4.19"))
        rule.onNodeWithTag("send_payment_button").performScrollTo().performClick()
        rule.waitForText("Paid & settled in USDC! Tx:")
        val record = payments().single()
        assertEquals("RuGP…1111" to 1000.0, record.currency to record.amountDisplay)
        // The stored URI keeps the full mint, while the currency column holds the shortened label.
        assertEquals(rugz, SolanaPayParser.parseSolanaPayUri(record.solanaPayUri)!!.splTokenMint)
    }
}
