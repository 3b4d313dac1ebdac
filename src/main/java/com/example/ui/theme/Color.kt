package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Soft blue family
val SoftBluePrimary = Color(0xFF2F7CF6)
val SoftBlueDeep = Color(0xFF1D4ED8)
val SoftBlueLight = Color(0xFF93C5FD)
val SoftBlueContainer = Color(0xFFDBEAFE)

// Inks and surfaces
val InkPrimary = Color(0xFF0F172A)
val InkMuted = Color(0xFF64748B)
val PureWhite = Color(0xFFFFFFFF)
val CanvasIceWhite = Color(0xFFF4F8FE)
val SoftBorder = Color(0xFFE2E8F0)

// Risk levels: foreground, background and border
val RiskLowFg = Color(0xFF15803D)
val RiskLowBg = Color(0xFFDCFCE7)
val RiskLowBorder = Color(0xFF86EFAC)
val RiskMedFg = Color(0xFFB45309)
val RiskMedBg = Color(0xFFFEF3C7)
val RiskMedBorder = Color(0xFFFCD34D)
val RiskHighFg = Color(0xFFB91C1C)
val RiskHighBg = Color(0xFFFEE2E2)
val RiskHighBorder = Color(0xFFFCA5A5)
