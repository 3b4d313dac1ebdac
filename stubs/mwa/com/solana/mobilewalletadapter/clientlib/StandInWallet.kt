// STAND-IN: the wallet app on the other end of the Mobile Wallet Adapter replacement. It keeps one
// Ed25519 key pair for the life of the process, hands out a fresh auth token on every
// authorization, and signs the bytes it is given with that key.
package com.solana.mobilewalletadapter.clientlib

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID

object StandInWallet {
    private val keyPair: KeyPair by lazy { KeyPairGenerator.getInstance("Ed25519").generateKeyPair() }
    private val liveTokens = mutableSetOf<String>()

    /** The raw 32-byte public key: the tail of its X.509 encoding. */
    val publicKey: ByteArray get() = keyPair.public.encoded.takeLast(32).toByteArray()

    @Synchronized
    fun authorize(previousToken: String?): AuthorizationResult {
        previousToken?.let { liveTokens.remove(it) }
        val token = UUID.randomUUID().toString()
        liveTokens.add(token)
        return AuthorizationResult(token, listOf(AuthorizedAccount(publicKey, "Stand-in Wallet")), null)
    }

    @Synchronized
    fun deauthorize(token: String) {
        liveTokens.remove(token)
    }

    @Synchronized
    fun sign(token: String, message: ByteArray): ByteArray {
        check(token in liveTokens) { "Wallet session is not authorized" }
        return Signature.getInstance("Ed25519").run {
            initSign(keyPair.private)
            update(message)
            sign()
        }
    }
}
