package com.example.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** CoinGecko API v3; the Pro and the public service share these paths. */
interface CoinGeckoApi {
    @GET("simple/price")
    suspend fun getSimplePrice(
        @Query("ids") ids: String,
        @Query("vs_currencies") vsCurrencies: String,
        @Query("include_24hr_change") include24hrChange: Boolean,
    ): Response<ResponseBody>

    @GET("simple/token_price/solana")
    suspend fun getSolanaTokenPrices(
        @Query("contract_addresses") contractAddresses: String,
        @Query("vs_currencies") vsCurrencies: String = "usd",
    ): Response<ResponseBody>

    @GET("coins/solana/contract/{address}")
    suspend fun getSolanaCoinByContract(@Path("address") address: String): Response<ResponseBody>

    /** Pro only: the on-chain token with its top pools, in GeckoTerminal's shape. */
    @GET("onchain/networks/solana/tokens/{address}")
    suspend fun getOnChainSolanaTokenWithPools(
        @Path("address") address: String,
        @Query("include") include: String = "top_pools",
    ): Response<ResponseBody>
}
