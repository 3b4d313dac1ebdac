package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** Monospace face for addresses, signatures and amounts. */
val JetBrainsMono: FontFamily = FontFamily.Monospace

private val VoidkinColors = lightColorScheme(
    primary = SoftBluePrimary,
    onPrimary = PureWhite,
    primaryContainer = SoftBlueContainer,
    onPrimaryContainer = SoftBlueDeep,
    secondary = SoftBlueDeep,
    secondaryContainer = SoftBlueContainer,
    onSecondaryContainer = SoftBlueDeep,
    onSecondary = PureWhite,
    background = CanvasIceWhite,
    onBackground = InkPrimary,
    surface = PureWhite,
    onSurface = InkPrimary,
    onSurfaceVariant = InkMuted,
    outline = SoftBorder,
    error = RiskHighFg,
    errorContainer = RiskHighBg,
)

@Composable
fun VoidkinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = VoidkinColors, content = content)
}
