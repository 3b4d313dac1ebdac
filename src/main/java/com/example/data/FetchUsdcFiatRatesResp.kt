package com.example.data

import com.example.data.remote.CoinGeckoApi
import okhttp3.ResponseBody
import retrofit2.Response

/** CoinGecko USDC/fiat rate. */
suspend fun CoinGeckoApi.fetchUsdcFiatRatesResp(vs: String): Response<ResponseBody> =
    getSimplePrice("usd-coin", vs, false)
