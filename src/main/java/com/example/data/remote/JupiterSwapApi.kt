/*
 * Retrofit declarations for Jupiter's two swap steps: a quote for a mint pair and amount, then a
 * swap transaction built from a posted body.
 */
package com.example.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** Jupiter swap API v1; the key goes in the x-api-key header when one is set. */
interface JupiterSwapApi {
    /**
     * slippageBps is in basis points, so 50 allows 0.5%.
     */
    @GET("quote")
    suspend fun getQuote(
        @Query("inputMint") inputMint: String,
        @Query("outputMint") outputMint: String,
        @Query("amount") amount: String,
        @Query("slippageBps") slippageBps: Int,
        @Header("x-api-key") apiKey: String?,
    ): Response<ResponseBody>

    /**
     * The body arrives ready-made, so the caller sets its media type.
     */
    @POST("swap")
    suspend fun buildSwapTransaction(
        @Body body: RequestBody,
        @Header("x-api-key") apiKey: String?,
    ): Response<ResponseBody>
}
