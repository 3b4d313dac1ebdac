package com.example.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/** Solana JSON-RPC; each call names the endpoint, so a failed one can be retried elsewhere. */
interface SolanaRpcApi {
    @POST
    suspend fun postRpc(@Url url: String, @Body body: RequestBody): Response<ResponseBody>
}
