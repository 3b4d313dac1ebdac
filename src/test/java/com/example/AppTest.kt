package com.example

import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.local.RecentScanEntity
import com.example.data.local.VoidkinDatabase
import com.example.data.model.SolanaTokens
import com.example.AppTestSupport.profile
import com.example.AppTestSupport.waitForTag
import com.example.AppTestSupport.waitForText
import com.example.util.Base58
import com.example.util.NfcPaymentController
import com.example.util.SolanaPayParser
import com.solana.mobilewalletadapter.clientlib.StandInWallet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs as a person does them, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    init {
        StubServices.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as VoidkinApplication
    private val recipient = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"

    @Before
    fun reset() = AppTestSupport.resetStores()

    private fun waitForText(text: String, substring: Boolean = true) = rule.waitForText(text, substring)

    private fun waitForTag(tag: String) = rule.waitForTag(tag)

    private fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnHomeSwitchesTabsAndBackReturnsHome() {
        rule.onNodeWithTag("home_screen").assertExists()
        rule.onNodeWithTag("nav_rail_home").assertDoesNotExist()
        for ((tab, screen) in listOf("scan_buy" to "scan_screen", "pay" to "pay_screen", "profile" to "profile_screen")) {
            rule.onNodeWithTag("nav_$tab").performClick()
            rule.onNodeWithTag(screen).assertExists()
        }
        pressBack()
        rule.onNodeWithTag("home_screen").assertExists()
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun wideWindowsGetTheSideRail() {
        rule.onNodeWithTag("nav_pay").assertDoesNotExist()
        rule.onNodeWithTag("nav_rail_pay").performClick()
        rule.onNodeWithTag("pay_screen").assertExists()
    }

    @Test
    fun walletAdapterConnectsOnlyWithAWalletInstalledAndDisconnects() {
        rule.onNodeWithTag("header_wallet_pill").performClick()
        rule.onNodeWithTag("mwa_connect_button").performClick()
        waitForText("No MWA-compatible Solana wallet found")
        assertNull(profile().walletAddress)

        AppTestSupport.installStandInWallet()
        rule.onNodeWithTag("mwa_connect_button").performClick()
        val address = Base58.encode(StandInWallet.publicKey)
        // Wait on the screen, not on the preferences: a read from the test (main) thread would
        // hold up the write it waits for.
        waitForText("Connected Stand-in Wallet")
        assertEquals(address, profile().walletAddress)
        assertEquals(false, profile().isWatchOnly)
        assertTrue(!profile().walletAuthToken.isNullOrBlank())

        rule.onNodeWithTag("header_wallet_pill").performClick()
        rule.onNodeWithTag("disconnect_wallet_button").performClick()
        waitForText("Wallet disconnected")
        assertNull(profile().walletAddress)
        assertNull(profile().walletAuthToken)
    }

    @Test
    fun requestInUsdShowsQrIsPendingInHistoryAndCanBeConfirmedAndReopened() {
        rule.onNodeWithTag("nav_pay").performClick()
        rule.onNodeWithTag("request_amount_input").performTextInput("25")
        rule.onNodeWithTag("request_recipient_input").performTextInput(recipient)
        rule.onNodeWithTag("request_label_input").performTextInput("Corner Cafe")
        rule.onNodeWithTag("generate_request_button").performScrollTo().performClick()
        waitForTag("active_request")
        rule.onNodeWithTag("request_qr").assertExists()
        val uri = SolanaPayParser.parseSolanaPayUri(rule.onNodeWithTag("request_uri").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text)!!
        assertEquals(recipient, uri.recipient)
        assertEquals(25.0, uri.amount!!, 0.0)
        assertEquals(SolanaTokens.USDC_MINT, uri.splTokenMint)
        assertEquals("Corner Cafe", uri.label)

        // Back first closes the open request, then leaves Pay.
        pressBack()
        rule.onNodeWithTag("generate_request_button").assertExists()
        rule.onNodeWithTag("pay_tab_history").performClick()
        waitForText("Requested · 25 USD")
        rule.onNodeWithText("Pending").assertExists()
        rule.onNodeWithText("Mark confirmed").performClick()
        waitForText("Confirmed", substring = false)
        rule.onNodeWithText("Requested · 25 USD", substring = true).performClick()
        waitForTag("active_request")
        pressBack()
        pressBack()
        rule.onNodeWithTag("home_screen").assertExists()
    }

    @Test
    fun nfcTagWithASolanaPayLinkOpensThePayment() {
        val link = "solana:$recipient?amount=4.5&spl-token=${SolanaTokens.USDC_MINT}&label=Market%20Stall"
        assertEquals(link, NfcPaymentController.readUri(NfcPaymentController.buildUriMessage(link)))

        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(rule.activity)
        shadowOf(adapter).setEnabled(true)
        rule.onNodeWithTag("nav_pay").performClick()
        rule.waitForIdle()
        assertTrue(shadowOf(adapter).isInReaderMode)
        val extras = Bundle().apply {
            putParcelable("ndefmsg", NfcPaymentController.buildUriMessage(link) as NdefMessage)
            putInt("ndefmaxlength", 512)
            putInt("ndefcardstate", 1)
            putInt("ndeftype", 2)
        }
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
            .invoke(null, byteArrayOf(1, 2, 3, 4), intArrayOf(6), arrayOf(extras), 1L) as Tag
        shadowOf(adapter).dispatchTagDiscovered(tag)
        waitForTag("incoming_request")
        rule.onNodeWithText("Market Stall").assertExists()
        rule.onNodeWithText("4.5 USDC").assertExists()
    }

    @Test
    fun profileEditsAndSettingsAreSavedAndRecentScansCleared() {
        runBlocking {
            VoidkinDatabase.getInstance(app).recentScanDao().upsertScan(
                RecentScanEntity("M", "TKN", "Token", null, null, null, null, null, null, null, null, null, "REVOKED", "REVOKED", null, null, "LOW", 0, "ok"),
            )
        }
        rule.onNodeWithTag("nav_profile").performClick()
        waitForText("1 recent scans · 0 watchlisted")
        // Switches first: the snackbars that later steps raise cover the bottom of the screen.
        rule.onNodeWithTag("setting_prefer_usdc").performScrollTo().performClick()
        rule.onNodeWithTag("setting_alerts").performScrollTo().performClick()
        rule.onNodeWithTag("setting_haptics").performScrollTo().performClick()
        rule.onNodeWithTag("clear_recent_scans_button").performScrollTo().performClick()
        waitForText("0 recent scans · 0 watchlisted")
        rule.onNodeWithTag("default_currency_EUR").performScrollTo().performClick()
        rule.onNodeWithTag("profile_name_input").performScrollTo().performTextClearance()
        rule.onNodeWithTag("profile_name_input").performTextInput("Ada Lovelace")
        rule.onNodeWithTag("avatar_preset_3").performClick()
        rule.onNodeWithTag("save_profile_button").performClick()
        waitForText("Profile updated")
        with(profile()) {
            assertEquals("Ada Lovelace", name)
            assertEquals(3, avatarPreset)
            assertEquals("EUR", defaultCurrency)
            assertEquals(false, preferUsdcSettlement)
            assertEquals(false, priceLiquidityAlerts)
            assertEquals(false, hapticFeedback)
        }
    }
}
