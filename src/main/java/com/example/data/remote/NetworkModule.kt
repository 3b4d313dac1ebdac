/*
 * Lazily builds each Retrofit service on first access, all over one OkHttp client with 15 s
 * connect and 20 s read timeouts; base URLs are read from ApiConfig at that moment.
 */
package com.example.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** Retrofit services over one shared OkHttp client, built on first use from [ApiConfig]. */
object NetworkModule {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private inline fun <reified T> service(baseUrl: String, httpClient: OkHttpClient = client): T =
        Retrofit.Builder().baseUrl(baseUrl).client(httpClient).build().create(T::class.java)

    val coinGeckoPublicApi: CoinGeckoApi by lazy { service(ApiConfig.coinGeckoPublicBaseUrl) }

    /** Sends the Pro key with every request. */
    val coinGeckoProApi: CoinGeckoApi by lazy {
        val proClient = client.newBuilder().addInterceptor { chain ->
            val key = ApiConfig.coinGeckoProApiKey
            val request = chain.request()
            // The key is read on each request, so one set after startup still applies; without a
            // key the request goes out unchanged.
            chain.proceed(if (key == null) request else request.newBuilder().header("x-cg-pro-api-key", key).build())
        }.build()
        service(ApiConfig.coinGeckoProBaseUrl, proClient)
    }

    val geckoTerminalApi: GeckoTerminalApi by lazy { service(ApiConfig.geckoTerminalBaseUrl) }
    val jupiterSwapApi: JupiterSwapApi by lazy { service(ApiConfig.jupiterBaseUrl) }
    val solanaRpcApi: SolanaRpcApi by lazy { service(ApiConfig.publicSolanaRpcUrl.trimEnd('/') + "/") }
}
