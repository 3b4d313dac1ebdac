package com.example

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.ProfilePreferencesRepository
import com.example.data.local.VoidkinDatabase
import com.example.data.local.voidkinDataStore
import com.example.data.model.UserProfile
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the app tests and the start command. */
object AppTestSupport {
    /** The database and the preferences are process-wide singletons: empty them between tests. */
    fun resetStores() {
        val app = ApplicationProvider.getApplicationContext<VoidkinApplication>()
        kotlin.concurrent.thread { VoidkinDatabase.getInstance(app).clearAllTables() }.join()
        runBlocking { app.voidkinDataStore.edit { it.clear() } }
    }

    /** Waits for [condition]; on timeout the failure lists what the screen shows. */
    fun AndroidComposeTestRule<*, *>.waitOnScreen(what: String, condition: () -> Boolean) =
        try {
            waitUntil(10_000, condition)
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("Timed out waiting for $what; the screen shows: ${texts(this)}", e)
        }

    fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = true) =
        waitOnScreen("text '$text'") { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until a message has come and gone: a shown snackbar covers the bottom of the screen. */
    fun AndroidComposeTestRule<*, *>.waitForMessage(text: String) {
        waitForText(text)
        waitOnScreen("'$text' to go") { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    fun AndroidComposeTestRule<*, *>.waitForTag(tag: String) =
        waitOnScreen("tag '$tag'") { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    fun profile(): UserProfile = runBlocking {
        ProfilePreferencesRepository(ApplicationProvider.getApplicationContext()).profileFlow.first()
    }

    /** Makes an app handle solana-wallet: links, so the wallet adapter finds StandInWallet. */
    fun installStandInWallet() {
        val app = ApplicationProvider.getApplicationContext<VoidkinApplication>()
        val walletIntent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        shadowOf(app.packageManager).addResolveInfoForIntent(walletIntent, ResolveInfo().apply {
            nonLocalizedLabel = "Stand-in Wallet"
            activityInfo = ActivityInfo().apply { packageName = "com.example.wallet"; name = "Wallet"; applicationInfo = ApplicationInfo() }
        })
    }

    /** Every text on screen, the sheets' windows included, in tree order. */
    fun texts(rule: AndroidComposeTestRule<*, *>): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Draws every window onto one bitmap and saves it as a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(rule: AndroidComposeTestRule<*, *>, file: File) {
        val views = rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { (it.root as ViewRootForTest).view.rootView }.distinct()
        val first = views.first()
        val bitmap = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
