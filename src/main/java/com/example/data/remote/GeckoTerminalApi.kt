/*
 * Retrofit declaration of GeckoTerminal's Solana token lookup, returning the raw response body for
 * the caller to parse.
 */
package com.example.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface GeckoTerminalApi {
    /**
     * The default include asks for the token's top pools as well.
     */
    @GET("networks/solana/tokens/{address}")
    suspend fun getSolanaTokenWithPools(
        @Path("address") address: String,
        @Query("include") include: String = "top_pools",
    ): Response<ResponseBody>
}
