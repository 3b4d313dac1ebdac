package com.example

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: the stand-in services start, then Android (here Robolectric, the host)
 * starts the manifest's application and launcher activity; the first screen is saved to
 * target/start-screen.png and its texts are printed. With -Dvoidkin.wallet=ADDRESS the wallet with
 * that public address is synced first, so Home shows its balances.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    init {
        StubServices.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        AppTestSupport.resetStores()
        System.getProperty("voidkin.wallet")?.let { address ->
            rule.onNodeWithTag("header_wallet_pill").performClick()
            rule.onNodeWithTag("wallet_address_input").performTextInput(address)
            rule.onNodeWithTag("sync_address_button").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("holding_SOL")).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.waitForIdle()
        Thread.sleep(1500)
        rule.waitForIdle()
        AppTestSupport.screenshot(rule, File("target/start-screen.png"))
        println("== Screen texts ==")
        AppTestSupport.texts(rule).forEach { println(it) }
        println("== Saved target/start-screen.png ==")
    }
}
