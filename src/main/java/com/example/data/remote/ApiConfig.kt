package com.example.data.remote

import java.net.URI

/**
 * Endpoints and keys of the outside services. Each setting is read from a JVM system property or,
 * failing that, from the environment variable of the same name; without either, the public
 * service is used.
 */
object ApiConfig {
    private fun setting(name: String, default: String? = null): String? =
        (System.getProperty(name) ?: System.getenv(name))?.trim()?.takeIf { it.isNotEmpty() } ?: default

    val coinGeckoPublicBaseUrl: String get() = setting("COINGECKO_API_BASE_URL", "https://api.coingecko.com/api/v3/")!!
    val coinGeckoProBaseUrl: String get() = setting("COINGECKO_PRO_API_BASE_URL", "https://pro-api.coingecko.com/api/v3/")!!
    val coinGeckoProApiKey: String? get() = setting("COINGECKO_PRO_API_KEY")
    val geckoTerminalBaseUrl: String get() = setting("GECKOTERMINAL_API_BASE_URL", "https://api.geckoterminal.com/api/v2/")!!
    val jupiterBaseUrl: String get() = setting("JUPITER_API_BASE_URL", "https://api.jup.ag/swap/v1/")!!
    val jupiterApiKey: String? get() = setting("JUPITER_API_KEY")
    val publicSolanaRpcUrl: String get() = setting("SOLANA_PUBLIC_RPC_URL", "https://api.mainnet-beta.solana.com")!!

    /** SOLANA_RPC_URL when set, else the public mainnet endpoint. */
    val activeSolanaRpcUrl: String get() = setting("SOLANA_RPC_URL") ?: publicSolanaRpcUrl

    /** The host of a custom RPC, or "Solana Mainnet RPC" for the public endpoint. */
    val rpcProviderLabel: String
        get() = if (setting("SOLANA_RPC_URL") == null) "Solana Mainnet RPC"
        else runCatching { URI(activeSolanaRpcUrl).host }.getOrNull()?.let { "RPC $it" } ?: "Custom RPC"

    val isJupiterConfigured: Boolean get() = jupiterApiKey != null

    fun isCoinGeckoProConfigured(): Boolean = coinGeckoProApiKey != null
}
