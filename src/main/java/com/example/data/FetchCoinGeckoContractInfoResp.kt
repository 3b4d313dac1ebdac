/*
 * Looks up a Solana token on CoinGecko by its mint address and returns the raw, unparsed HTTP
 * response.
 */
package com.example.data

import com.example.data.remote.CoinGeckoApi
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun CoinGeckoApi.fetchCoinGeckoContractInfoResp(mint: String): Response<ResponseBody> =
    getSolanaCoinByContract(mint)
