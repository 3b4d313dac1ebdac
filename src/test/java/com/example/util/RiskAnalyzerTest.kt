/*
 * Checks RiskAnalyzer.evaluate's scoring: which signals add points, the clamp at 100, how the
 * score maps to LOW, MEDIUM or HIGH, and the exemptions for two known mints. The evaluate helper
 * fills in a clean token, so each test sets only the inputs it is probing.
 */
package com.example.util

import com.example.data.model.AuthorityStatus
import com.example.data.model.RiskLevel
import com.example.data.model.SolanaTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RiskAnalyzerTest {

    /**
     * Defaults: $2M liquidity, FDV 25 times liquidity, a 3% move, revoked authorities, 4% held by
     * the top holder and 25% by the top ten, all of which score 0.
     */
    private fun evaluate(
        mint: String = "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263",
        liquidity: Double? = 2_000_000.0,
        fdv: Double? = 50_000_000.0,
        change: Double? = 3.0,
        mintAuthority: AuthorityStatus = AuthorityStatus.REVOKED,
        freezeAuthority: AuthorityStatus = AuthorityStatus.REVOKED,
        topHolder: Double? = 4.0,
        top10: Double? = 25.0,
    ) = RiskAnalyzer.evaluate(mint, "TKN", liquidity, fdv, change, mintAuthority, freezeAuthority, topHolder, top10)

    @Test
    fun cleanTokenIsLowRisk() {
        val result = evaluate()
        assertEquals(RiskLevel.LOW, result.level)
        assertEquals(0, result.score)
        assertTrue(result.factors.all { it.level == RiskLevel.LOW })
        // 2,000,000 is formatted as $2.00M in the factor detail.
        assertTrue(result.factors.any { it.title == "Deep DEX liquidity" && it.detail.startsWith("$2.00M") })
    }

    @Test
    fun activeAuthoritiesAndThinLiquidityAreHighRisk() {
        val result = evaluate(
            liquidity = 12_000.0, fdv = 5_000_000.0, change = -48.0,
            mintAuthority = AuthorityStatus.ACTIVE, freezeAuthority = AuthorityStatus.ACTIVE,
            topHolder = 41.0, top10 = 88.0,
        )
        assertEquals(RiskLevel.HIGH, result.level)
        // 32 + 30 + 32 + 24 + 12 + 10 + 10 = 150, clamped.
        assertEquals(100, result.score)
        val titles = result.factors.map { it.title }
        assertTrue(titles.containsAll(listOf("Mint authority is active", "Freeze authority is active", "Thin pool liquidity", "High single-holder share", "Concentrated top 10 wallets", "Elevated 24h volatility", "High FDV-to-liquidity ratio")))
        assertTrue(result.explanation.startsWith("TKN triggers major risk warnings"))
    }

    @Test
    fun moderateSignalsGiveMediumAndUnknownAuthoritiesStayLow() {
        // A total of 24 is MEDIUM, while 14 in the next case stays LOW, so the LOW/MEDIUM
        // threshold lies between 15 and 24.
        assertEquals(RiskLevel.MEDIUM, evaluate(liquidity = 120_000.0, topHolder = 15.0).level) // 14 + 10
        val unknown = evaluate(mintAuthority = AuthorityStatus.UNKNOWN, freezeAuthority = AuthorityStatus.UNKNOWN)
        // Two UNKNOWN authorities together add 14.
        assertEquals(14, unknown.score)
        assertEquals(RiskLevel.LOW, unknown.level)
    }

    @Test
    fun stablecoinAndWrappedSolExemptions() {
        // For the USDC mint, active authorities, missing market data and heavy holder
        // concentration all add nothing; a custom factor takes their place.
        val usdc = evaluate(
            mint = SolanaTokens.USDC_MINT, liquidity = null, fdv = null,
            mintAuthority = AuthorityStatus.ACTIVE, freezeAuthority = AuthorityStatus.ACTIVE,
            topHolder = 60.0, top10 = 95.0,
        )
        assertEquals(RiskLevel.LOW, usdc.level)
        assertEquals(0, usdc.score)
        assertTrue(usdc.factors.any { it.title == "Regulated issuer mint authority" })

        // SOL_MINT with missing liquidity and concentrated holders also scores 0, but only the
        // holder and liquidity checks are excused.
        val sol = evaluate(mint = SolanaTokens.SOL_MINT, liquidity = null, topHolder = 60.0, top10 = 95.0)
        assertEquals(0, sol.score)
        assertTrue(sol.factors.any { it.title == "Protocol & exchange custody" })
        // Wrapped SOL is not spared the authority penalties.
        assertEquals(32, evaluate(mint = SolanaTokens.SOL_MINT, mintAuthority = AuthorityStatus.ACTIVE).score)
    }
}
