package com.example.data

import com.example.data.remote.CoinGeckoApi
import okhttp3.ResponseBody
import retrofit2.Response

/** CoinGecko native SOL/USD. */
suspend fun CoinGeckoApi.fetchTokenUsdPricesSolResp(): Response<ResponseBody> =
    getSimplePrice("solana", "usd", false)
