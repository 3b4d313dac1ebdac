/*
 * Builds fake CameraX frames from reflection proxies and feeds them to ZxingQrAnalyzer, which must
 * report the decoded text through its callback and close every frame, decoded or not.
 */
package com.example.ui.components

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ZxingQrAnalyzerTest {
    /** A camera frame whose Y plane holds [text] as a QR code, rows padded past the width. */
    private fun frame(text: String?, size: Int = 240, stride: Int = 256, onClose: () -> Unit): ImageProxy {
        // -1 is the byte 0xFF, white luminance. Each 256-byte row has 16 padding bytes past the
        // 240 pixels, so reading the rows right depends on the reported row stride.
        val y = ByteArray(stride * size) { -1 }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // BitMatrix is indexed as x then y, and each dark module becomes a 0, black, byte at
            // its row's offset.
            for (row in 0 until size) for (col in 0 until size) if (matrix[col, row]) y[row * stride + col] = 0
        }
        // The proxy answers getBuffer, getRowStride and getPixelStride and returns null for every
        // other method.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            when (m.name) { "getBuffer" -> ByteBuffer.wrap(y); "getRowStride" -> stride; "getPixelStride" -> 1; else -> null }
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy)
                "getWidth", "getHeight" -> size
                "close" -> onClose()
                else -> null
            }
        } as ImageProxy
    }

    @Test
    fun decodesAQrFrameAndClosesEveryFrame() {
        val decoded = mutableListOf<String>()
        var closed = 0
        val analyzer = ZxingQrAnalyzer { decoded += it }
        val link = "solana:9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM?amount=1.5"
        analyzer.analyze(frame(link) { closed++ })
        // A blank frame decodes to nothing, but it must still be closed, hence two closes for two
        // frames.
        analyzer.analyze(frame(null) { closed++ })
        assertEquals(listOf(link), decoded)
        assertEquals(2, closed)
        assertTrue(decoded.single().startsWith("solana:"))
    }
}
