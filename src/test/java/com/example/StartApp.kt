package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: Android (here Robolectric, the host) starts the manifest's application
 * and launcher activity; the first screen is saved to target/start-screen.png and its texts are
 * printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        Thread.sleep(1500)
        rule.waitForIdle()
        AppTestSupport.screenshot(rule, File("target/start-screen.png"))
        println("== Screen texts ==")
        AppTestSupport.texts(rule).forEach { println(it) }
        println("== Saved target/start-screen.png ==")
    }
}
