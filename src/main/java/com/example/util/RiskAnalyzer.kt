/*
 * Scores the risk of one Solana token from authority status, pool liquidity, holder shares, 24h
 * price move and valuation, and lists the reasons behind the score. evaluate runs fixed sections
 * in order; each adds points to one running score and appends a RiskFactor to one list. Members of
 * the verified stable set and the wrapped SOL mint skip several penalties. The summed score is
 * clamped, mapped to a level by two thresholds, and paired with a stock explanation sentence.
 * Nothing is kept between calls, so each evaluation depends only on its arguments.
 */
package com.example.util

import com.example.data.model.AuthorityStatus
import com.example.data.model.RiskFactor
import com.example.data.model.RiskLevel
import com.example.data.model.SolanaTokens
import kotlin.math.abs

object RiskAnalyzer {

    /**
     * Mints treated as issuer-run stablecoins: for these, active mint or freeze authority is a LOW
     * factor worth no points, and the liquidity, holder and valuation penalties are skipped.
     */
    private val verifiedStableMints = setOf(
        SolanaTokens.USDC_MINT,
        "Es5cZIlsfLEEuLtfJ7F7GUI9EMtPyY03CnHx6HinlGBT",
    )

    /**
     * Result of evaluate: score is already clamped to 0..100, and factors keeps the order in which
     * the sections ran.
     */
    data class RiskEvaluation(
        val level: RiskLevel,
        val score: Int,
        val explanation: String,
        val factors: List<RiskFactor>,
    )

    /**
     * A null numeric argument means the value was unavailable; most sections then add nothing, but
     * null liquidity still adds an "unverified" factor.
     */
    fun evaluate(
        mintAddress: String,
        symbol: String,
        liquidityUsd: Double?,
        fdvUsd: Double?,
        priceChange24hPct: Double?,
        mintAuthority: AuthorityStatus,
        freezeAuthority: AuthorityStatus,
        topHolderPct: Double?,
        top10HoldersPct: Double?,
    ): RiskEvaluation {
        // Authority relief depends on isStable alone, so wrapped SOL with active authorities is
        // still penalised there; the later sections exempt both flags.
        val isStable = mintAddress in verifiedStableMints
        val isWrappedSol = mintAddress == SolanaTokens.SOL_MINT

        val factors = mutableListOf<RiskFactor>()
        // The largest raw total is 32+30+32+24+12+10+10 = 150 (both authorities active, thin
        // liquidity, every later check firing), which is why the score is clamped at the end.
        var score = 0

        // Authorities
        when (mintAuthority) {
            AuthorityStatus.REVOKED -> {
                factors.add(
                    RiskFactor(
                        title = "Mint authority revoked",
                        detail = "Supply is fixed; no one can mint additional $symbol tokens.",
                        level = RiskLevel.LOW,
                    ),
                )
            }
            AuthorityStatus.ACTIVE -> {
                if (isStable) {
                    factors.add(
                        RiskFactor(
                            title = "Regulated issuer mint authority",
                            detail = "Expected for fiat-backed stablecoins like $symbol to issue and redeem reserves.",
                            level = RiskLevel.LOW,
                        ),
                    )
                } else {
                    // This alone is 32 points, enough for MEDIUM (22 or more) but not HIGH.
                    score += 32
                    factors.add(
                        RiskFactor(
                            title = "Mint authority is active",
                            detail = "The token creator can mint new supply at any time, which can dilute holders.",
                            level = RiskLevel.HIGH,
                        ),
                    )
                }
            }
            AuthorityStatus.UNKNOWN -> {
                score += 8
                factors.add(
                    RiskFactor(
                        title = "Mint authority unavailable",
                        detail = "Could not verify mint authority from Solana RPC right now.",
                        level = RiskLevel.MEDIUM,
                    ),
                )
            }
        }

        when (freezeAuthority) {
            AuthorityStatus.REVOKED -> {
                factors.add(
                    RiskFactor(
                        title = "Freeze authority revoked",
                        detail = "Token accounts cannot be frozen or blocked from transferring.",
                        level = RiskLevel.LOW,
                    ),
                )
            }
            AuthorityStatus.ACTIVE -> {
                if (isStable) {
                    factors.add(
                        RiskFactor(
                            title = "Compliance freeze authority",
                            detail = "Standard for regulated stablecoins like $symbol.",
                            level = RiskLevel.LOW,
                        ),
                    )
                } else {
                    // Together with an active mint authority this gives 62, HIGH before any other
                    // check.
                    score += 30
                    factors.add(
                        RiskFactor(
                            title = "Freeze authority is active",
                            detail = "An administrator can freeze holder accounts and prevent selling.",
                            level = RiskLevel.HIGH,
                        ),
                    )
                }
            }
            AuthorityStatus.UNKNOWN -> {
                score += 6
                factors.add(
                    RiskFactor(
                        title = "Freeze authority unavailable",
                        detail = "Could not confirm freeze authority status from RPC.",
                        level = RiskLevel.MEDIUM,
                    ),
                )
            }
        }

        // Liquidity
        if (liquidityUsd == null) {
            // Exempt tokens lose no points here, but the factor is still listed for every token,
            // at LOW for exempt ones and MEDIUM otherwise.
            if (!isWrappedSol && !isStable) score += 18
            factors.add(
                RiskFactor(
                    title = "Pool liquidity unverified",
                    detail = "No active DEX pool depth was returned by CoinGecko / GeckoTerminal.",
                    level = if (isWrappedSol || isStable) RiskLevel.LOW else RiskLevel.MEDIUM,
                ),
            )
        } else if (liquidityUsd >= 500_000) {
            // Tiers use inclusive lower bounds: 500,000 or more adds nothing, 50,000 up to 500,000
            // adds 14, and anything lower adds 32.
            factors.add(
                RiskFactor(
                    title = "Deep DEX liquidity",
                    detail = "${Formatters.formatCompactUsd(liquidityUsd)} available across Solana pools for low-slippage swaps.",
                    level = RiskLevel.LOW,
                ),
            )
        } else if (liquidityUsd >= 50_000) {
            // A pool of 120,000 USD lands here and adds 14.
            score += 14
            factors.add(
                RiskFactor(
                    title = "Moderate pool liquidity",
                    detail = "${Formatters.formatCompactUsd(liquidityUsd)} pooled. Large orders may experience noticeable slippage.",
                    level = RiskLevel.MEDIUM,
                ),
            )
        } else {
            // Zero or negative liquidity also falls into this tier.
            score += 32
            factors.add(
                RiskFactor(
                    title = "Thin pool liquidity",
                    detail = "Only ${Formatters.formatCompactUsd(liquidityUsd)} detected. High risk of severe slippage or liquidity pull.",
                    level = RiskLevel.HIGH,
                ),
            )
        }

        // Holder concentration
        if (topHolderPct != null) {
            // Branches are tried in order, so exempt tokens get a LOW factor whatever their share;
            // bounds are inclusive, so exactly 30.0 adds 24 and exactly 12.0 adds 10.
            when {
                isStable || isWrappedSol -> {
                    factors.add(
                        RiskFactor(
                            title = "Protocol & exchange custody",
                            detail = "Top account holds ${Formatters.formatPercent(topHolderPct)} (typically DEX vaults or exchanges).",
                            level = RiskLevel.LOW,
                        ),
                    )
                }
                topHolderPct >= 30.0 -> {
                    score += 24
                    factors.add(
                        RiskFactor(
                            title = "High single-holder share",
                            detail = "The largest account holds ${Formatters.formatPercent(topHolderPct)} of total supply.",
                            level = RiskLevel.HIGH,
                        ),
                    )
                }
                topHolderPct >= 12.0 -> {
                    score += 10
                    factors.add(
                        RiskFactor(
                            title = "Moderate top holder share",
                            detail = "Largest account holds ${Formatters.formatPercent(topHolderPct)} of supply (may be a DEX pool).",
                            level = RiskLevel.MEDIUM,
                        ),
                    )
                }
                else -> {
                    factors.add(
                        RiskFactor(
                            title = "Healthy top holder distribution",
                            detail = "No single non-vault wallet dominates supply (${Formatters.formatPercent(topHolderPct)} max).",
                            level = RiskLevel.LOW,
                        ),
                    )
                }
            }
        }

        // The bound is strict, so exactly 65.0 is not flagged, and unlike the top-holder check no
        // factor at all is added when the share is under it.
        if (top10HoldersPct != null && !isStable && !isWrappedSol && top10HoldersPct > 65.0) {
            score += 12
            factors.add(
                RiskFactor(
                    title = "Concentrated top 10 wallets",
                    detail = "Top 10 accounts collectively hold ${Formatters.formatPercent(top10HoldersPct)} of supply.",
                    level = RiskLevel.MEDIUM,
                ),
            )
        }

        // abs makes a drop count like a rise: -40 and +40 both add 10, and exactly 35 qualifies.
        if (priceChange24hPct != null && abs(priceChange24hPct) >= 35.0) {
            score += 10
            factors.add(
                RiskFactor(
                    title = "Elevated 24h volatility",
                    detail = "Moved ${Formatters.formatPercentChange(priceChange24hPct)} over the past 24 hours.",
                    level = RiskLevel.MEDIUM,
                ),
            )
        }

        // The liquidity > 0 guard avoids dividing by zero; for example an FDV of 10,000,000 over
        // 100,000 of liquidity is a ratio of 100, above 80, so 10 points.
        if (fdvUsd != null && liquidityUsd != null && liquidityUsd > 0 && fdvUsd / liquidityUsd > 80.0 && !isStable && !isWrappedSol) {
            score += 10
            factors.add(
                RiskFactor(
                    title = "High FDV-to-liquidity ratio",
                    detail = "Valuation is high relative to available exit liquidity.",
                    level = RiskLevel.MEDIUM,
                ),
            )
        }

        // Only the upper bound can take effect, since every step adds a positive amount.
        val clampedScore = score.coerceIn(0, 100)
        // Example: moderate liquidity 14 plus volatility 10 gives 24, MEDIUM; 49 is still MEDIUM
        // and 50 becomes HIGH.
        val level = when {
            clampedScore >= 50 -> RiskLevel.HIGH
            clampedScore >= 22 -> RiskLevel.MEDIUM
            else -> RiskLevel.LOW
        }

        // The sentence is chosen by level alone, not by which factors fired.
        val explanation = when (level) {
            RiskLevel.LOW ->
                "$symbol passes key Solana safety checks with healthy liquidity and expected authority settings. " +
                    "Always double-check the swap quote before signing."
            RiskLevel.MEDIUM ->
                "$symbol shows moderate risk signals such as thinner liquidity, volatility, or elevated holder concentration. " +
                    "Consider smaller trade sizes."
            RiskLevel.HIGH ->
                "$symbol triggers major risk warnings (active authorities, very low liquidity, or heavy holder concentration). " +
                    "Proceed only if you explicitly trust the issuer."
        }

        // factors is the mutable list built above, returned through the read-only List type.
        return RiskEvaluation(
            level = level,
            score = clampedScore,
            explanation = explanation,
            factors = factors,
        )
    }
}
