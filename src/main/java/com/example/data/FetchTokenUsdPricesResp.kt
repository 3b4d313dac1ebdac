package com.example.data

import com.example.data.remote.CoinGeckoApi
import okhttp3.ResponseBody
import retrofit2.Response

/** CoinGecko Solana contract prices for SPL mints. */
suspend fun CoinGeckoApi.fetchTokenUsdPricesResp(splMints: List<String>): Response<ResponseBody> =
    getSolanaTokenPrices(splMints.joinToString(","))
