/*
 * Shows a rounded camera preview that scans QR codes from the back camera and reports each decoded
 * text to the caller. When the preview view is created, it waits for the process camera provider,
 * then binds a preview and a frame analysis use case to the current lifecycle owner. Decoded
 * results arrive on a single background thread, are throttled through a shared timestamp, and are
 * handed back on the main thread. The bound camera is kept in state so a torch toggle can appear,
 * and any binding failure swaps the preview for fallback text. Leaving composition unbinds the
 * camera and stops the analysis thread.
 */
package com.example.ui.components

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SoftBlueLight
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * onQrDetected is invoked on the main thread, at most once in any 2.2 second window, whatever text
 * was decoded.
 */
@Composable
fun CameraQrScanner(
    onQrDetected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Local view of the torch: it starts off and changes only through the button below, not from
    // the camera's own torch state.
    val torchEnabled = remember { mutableStateOf(false) }
    // Null until binding succeeds; setting it recomposes the Box, which is how the torch button
    // can appear.
    val cameraRef = remember { mutableStateOf<Camera?>(null) }
    // Once set, nothing in this function clears it, so the preview stays replaced by the fallback
    // text for as long as this composition lives.
    val cameraError = remember { mutableStateOf<String?>(null) }
    val analysisExecutor: ExecutorService = remember { Executors.newSingleThreadExecutor() }
    // Wall clock millis of the last delivered detection; starting at 0 lets the first decode
    // through, since any current time minus 0 exceeds 2200.
    val lastDetectedAt = remember { AtomicLong(0L) }

    // Keyed on Unit, so the effect is set up once on entering composition and its onDispose runs
    // only on leaving.
    DisposableEffect(Unit) {
        // Shutting down on leaving composition stops the analysis thread. The executor is
        // remembered, so recompositions reuse one thread. The camera is bound to the activity's
        // lifecycle, so it is unbound too, once the provider is ready: after the binding below.
        onDispose {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main thread, and runCatching swallows a failed future or
            // unbind so disposal cannot throw.
            providerFuture.addListener({ runCatching { providerFuture.get().unbindAll() } }, ContextCompat.getMainExecutor(context))
            // shutdown() rejects new tasks but lets an analysis already queued or running finish.
            runCatching { analysisExecutor.shutdown() }
        }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF0B1220))
            .testTag("camera_qr_preview"),
    ) {
        // Rendered only while no error is recorded; the factory below runs once when the view is
        // first created, not on each recomposition.
        if (cameraError.value == null) {
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        // COMPATIBLE renders through a TextureView, which is composited with other
                        // views rather than drawn on a separate surface.
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        // FILL_CENTER scales the camera image to cover the whole view, cropping
                        // whatever overflows.
                        scaleType = PreviewView.ScaleType.FILL_CENTER

                        val providerFuture = ProcessCameraProvider.getInstance(ctx)
                        providerFuture.addListener(
                            {
                                // Any exception from get(), building the use cases or binding
                                // lands in onFailure and records an error instead of crashing.
                                runCatching {
                                    val cameraProvider = providerFuture.get()
                                    val preview = Preview.Builder().build().also {
                                        // surfaceProvider here is the PreviewView's own, reached
                                        // through the apply receiver.
                                        it.setSurfaceProvider(surfaceProvider)
                                    }

                                    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer
                                    // is busy and keeps only the newest, so scanning never builds
                                    // a backlog.
                                    val analysis = ImageAnalysis.Builder()
                                        .setTargetResolution(android.util.Size(640, 480))
                                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                        .build()
                                    // Throttle: a decode at t=10000 is delivered; another at 11000
                                    // gives 1000, not above 2200, and is dropped; one at 12201
                                    // gives 2201 and is delivered.
                                    val analyzer = ZxingQrAnalyzer { decoded ->
                                        val now = System.currentTimeMillis()
                                        if (now - lastDetectedAt.get() > 2200L) {
                                            lastDetectedAt.set(now)
                                            // Posts to the main thread so the caller can update UI
                                            // state directly.
                                            ContextCompat.getMainExecutor(ctx).execute {
                                                onQrDetected(decoded)
                                            }
                                        }
                                    }
                                    // Frames are analyzed on the remembered single thread, the
                                    // same one shut down on dispose.
                                    analysis.setAnalyzer(analysisExecutor, analyzer)

                                    // Clears every use case bound through this provider so this
                                    // binding starts from an empty camera setup.
                                    cameraProvider.unbindAll()
                                    val selector = CameraSelector.DEFAULT_BACK_CAMERA
                                    // Camera opening and closing now follow the lifecycle owner's
                                    // state; both use cases share the back camera.
                                    val camera = cameraProvider.bindToLifecycle(
                                        lifecycleOwner,
                                        selector,
                                        preview,
                                        analysis,
                                    )
                                    cameraRef.value = camera
                                }.onFailure { error ->
                                    cameraError.value = error.localizedMessage ?: "Camera preview unavailable"
                                }
                            },
                            ContextCompat.getMainExecutor(ctx),
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Fallback shown after a binding failure, pointing the user to manual entry instead.
        if (cameraError.value != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Camera preview unavailable on this device. Paste a token address or Solana Pay link below.",
                    style = MaterialTheme.typography.bodySmall,
                    color = PureWhite.copy(alpha = 0.8f),
                )
            }
        }

        // Decorative scan frame
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Frame side is 62% of the smaller canvas side, capped at 210dp. For a 300 by 400 px
            // canvas at density 1: 186 px, under the 210 cap, so left is 57 and top is 107,
            // centering it.
            val boxSize = size.minDimension * 0.62f
            val masked = boxSize.coerceAtMost(210.dp.toPx())
            val left = (size.width - masked) / 2f
            val top = (size.height - masked) / 2f
            // Length of each corner accent arm, measured from the frame corner along its edge.
            val corner = 26.dp.toPx()
            // Only its width is used, passed to each drawLine below.
            val stroke = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round)
            drawRoundRect(
                color = Color.White.copy(alpha = 0.16f),
                topLeft = Offset(left, top),
                size = Size(masked, masked),
                cornerRadius = CornerRadius(18.dp.toPx()),
                style = Stroke(width = 1.dp.toPx()),
            )
            // Corner accents
            drawLine(SoftBlueLight, Offset(left, top + corner), Offset(left, top), stroke.width, StrokeCap.Round)
            // With the line above this forms the top-left L; each following pair draws the
            // top-right, bottom-left and bottom-right L the same way.
            drawLine(SoftBlueLight, Offset(left, top), Offset(left + corner, top), stroke.width, StrokeCap.Round)
            drawLine(SoftBlueLight, Offset(left + masked - corner, top), Offset(left + masked, top), stroke.width, StrokeCap.Round)
            drawLine(SoftBlueLight, Offset(left + masked, top), Offset(left + masked, top + corner), stroke.width, StrokeCap.Round)
            drawLine(SoftBlueLight, Offset(left, top + masked - corner), Offset(left, top + masked), stroke.width, StrokeCap.Round)
            drawLine(SoftBlueLight, Offset(left, top + masked), Offset(left + corner, top + masked), stroke.width, StrokeCap.Round)
            drawLine(SoftBlueLight, Offset(left + masked - corner, top + masked), Offset(left + masked, top + masked), stroke.width, StrokeCap.Round)
            drawLine(SoftBlueLight, Offset(left + masked, top + masked - corner), Offset(left + masked, top + masked), stroke.width, StrokeCap.Round)
        }

        val camera = cameraRef.value
        // False while the camera is unbound or has no flash unit, so the button appears only after
        // a successful bind on hardware with a flash.
        val hasTorch = camera?.cameraInfo?.hasFlashUnit() == true
        if (hasTorch) {
            // The state flips before the torch request, and the future returned by enableTorch is
            // not checked, so the icon follows the requested state.
            IconButton(
                onClick = {
                    val next = !torchEnabled.value
                    torchEnabled.value = next
                    cameraRef.value?.cameraControl?.enableTorch(next)
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .testTag("camera_torch_button"),
            ) {
                Icon(
                    imageVector = if (torchEnabled.value) Icons.Rounded.FlashOn else Icons.Rounded.FlashOff,
                    contentDescription = if (torchEnabled.value) "Turn off flashlight" else "Turn on flashlight",
                    modifier = Modifier.size(20.dp),
                    tint = PureWhite,
                )
            }
        }

        // The 999dp corner radius exceeds half the pill's height, so both ends come out fully
        // round.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp),
            shape = RoundedCornerShape(999.dp),
            color = Color.Black.copy(alpha = 0.48f),
        ) {
            Text(
                text = "Align QR code inside the frame",
                style = MaterialTheme.typography.labelSmall,
                color = PureWhite,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}
