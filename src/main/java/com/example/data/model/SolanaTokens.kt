/*
 * Collects fixed mint address strings, a quick-select token list built from them, a map from mint
 * address to token, and the supported fiat currency options. Both lists and the map are read-only
 * and are created when the object is first accessed, with byMint derived from quickSelectTokens.
 */
package com.example.data.model

object SolanaTokens {
    const val SOL_MINT = "So11111111111111111111111111111111111111112"
    const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
    const val USDT_MINT = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB"
    const val BONK_MINT = "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263"
    const val JUP_MINT = "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN"
    const val WIF_MINT = "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm"
    const val RAY_MINT = "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R"
    const val SKR_MINT = "SKRbvo6Gf7GondiT3BbTfuRDPqLWei4j2Qy2NPGZhW3"

    val quickSelectTokens = listOf(
        QuickToken("SKR", "Seeker", SKR_MINT, 6, "seeker"),
        QuickToken("JUP", "Jupiter", JUP_MINT, 6, "jupiter-exchange-solana"),
        QuickToken("BONK", "Bonk", BONK_MINT, 5, "bonk"),
        QuickToken("USDC", "USD Coin", USDC_MINT, 6, "usd-coin"),
        QuickToken("SOL", "Wrapped SOL", SOL_MINT, 9, "solana"),
        QuickToken("WIF", "dogwifhat", WIF_MINT, 6, "dogwifhat"),
        QuickToken("RAY", "Raydium", RAY_MINT, 6, "raydium")
    )

    /**
     * associateBy keeps the last token for a repeated mint, so each mint should appear only once
     * in quickSelectTokens.
     */
    val byMint: Map<String, QuickToken> = quickSelectTokens.associateBy { it.mintAddress }

    /**
     * USD and USDC share the symbol $ and the lowercase code usd, and differ only in their first
     * and third fields.
     */
    val supportedFiatCurrencies: List<CurrencyOption> = listOf(
        CurrencyOption("USD", "$", "US Dollar", "usd"),
        CurrencyOption("USDC", "$", "USD Coin", "usd"),
        CurrencyOption("EUR", "€", "Euro", "eur"),
        CurrencyOption("GBP", "£", "British Pound", "gbp"),
        CurrencyOption("JPY", "¥", "Japanese Yen", "jpy"),
        CurrencyOption("CAD", "C$", "Canadian Dollar", "cad"),
        CurrencyOption("AUD", "A$", "Australian Dollar", "aud"),
        CurrencyOption("CHF", "Fr", "Swiss Franc", "chf"),
        CurrencyOption("SGD", "S$", "Singapore Dollar", "sgd")
    )
}
