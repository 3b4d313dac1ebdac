package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.VoidkinDatabase
import com.example.data.local.voidkinDataStore
import java.io.File
import kotlinx.coroutines.runBlocking

/** Shared by the app tests and the start command. */
object AppTestSupport {
    /** The database and the preferences are process-wide singletons: empty them between tests. */
    fun resetStores() {
        val app = ApplicationProvider.getApplicationContext<VoidkinApplication>()
        kotlin.concurrent.thread { VoidkinDatabase.getInstance(app).clearAllTables() }.join()
        runBlocking { app.voidkinDataStore.edit { it.clear() } }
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
