package com.example.util

import java.util.Locale
import kotlin.math.abs

/**
 * Display formatting shared by the screens and the risk texts. Every number is formatted with
 * Locale.US, so the decimal separator is always a point.
 */
object Formatters {

    /** "DezX…B263" for the defaults; an address no longer than prefix + suffix is kept whole. */
    fun shortenAddress(address: String?, prefix: Int = 4, suffix: Int = 4): String {
        if (address.isNullOrBlank()) return ""
        if (address.length <= prefix + suffix) return address
        return address.take(prefix) + "…" + address.takeLast(suffix)
    }

    /** $1.25B, $3.40M, $12.5K, or plain dollars with cents below a thousand. */
    fun formatCompactUsd(value: Double): String {
        val sign = if (value < 0) "-" else ""
        val v = abs(value)
        return sign + when {
            v >= 1_000_000_000 -> String.format(Locale.US, "$%.2fB", v / 1_000_000_000)
            v >= 1_000_000 -> String.format(Locale.US, "$%.2fM", v / 1_000_000)
            v >= 1_000 -> String.format(Locale.US, "$%.1fK", v / 1_000)
            else -> String.format(Locale.US, "$%.2f", v)
        }
    }

    /** A share on the 0–100 scale: 45.678 gives "45.7%". */
    fun formatPercent(value: Double): String = String.format(Locale.US, "%.1f%%", value)

    /** A signed change: 12.345 gives "+12.35%", -3.2 gives "-3.20%". */
    fun formatPercentChange(value: Double): String = String.format(Locale.US, "%+.2f%%", value)

    /** Dollars with cents, or with up to eight decimals under a cent: 0.000021 gives "$0.000021". */
    fun formatUsd(value: Double): String =
        if (value != 0.0 && abs(value) < 0.01) String.format(Locale.US, "$%.8f", value).trimEnd('0')
        else String.format(Locale.US, "$%,.2f", value)

    /** Token amounts with up to six decimals and no trailing zeros: 1250.5 gives "1,250.5". */
    fun formatAmount(value: Double): String =
        String.format(Locale.US, "%,.6f", value).trimEnd('0').trimEnd('.')
}
