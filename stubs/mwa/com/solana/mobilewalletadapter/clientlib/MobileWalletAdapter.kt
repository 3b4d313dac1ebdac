// STAND-IN: a small replacement for the Mobile Wallet Adapter client library, which no registry
// here serves. It holds only the members the app calls. Like the real library it looks for an app
// that handles solana-wallet:/v1/associate/local and answers NoWalletFound when there is none;
// when there is one, the wallet it talks to is StandInWallet, in this folder.
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity

/** The activity a wallet session is started from. */
class ActivityResultSender(val activity: ComponentActivity)

/** How the app names itself to the wallet. */
class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

/** The chain a session is for. */
class Blockchain(val cluster: String)

object Solana {
    val Mainnet = Blockchain("solana:mainnet")
}

class AuthorizedAccount(val publicKey: ByteArray, val accountLabel: String?)

class AuthorizationResult(val authToken: String, val accounts: List<AuthorizedAccount>, val walletUriBase: Uri?)

class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)

sealed class TransactionResult<out T> {
    class Success<T>(val payload: T, val authResult: AuthorizationResult) : TransactionResult<T>()
    class NoWalletFound(val message: String) : TransactionResult<Nothing>()
    class Failure(val message: String, val e: Exception) : TransactionResult<Nothing>()
}

/** What a session may ask of the wallet once it is authorized. */
class AdapterOperations internal constructor(private val authToken: String) {
    fun signAndSendTransactions(transactions: Array<ByteArray>): SignAndSendTransactionsResult =
        SignAndSendTransactionsResult(Array(transactions.size) { StandInWallet.sign(authToken, transactions[it]) })
}

class MobileWalletAdapter(private val connectionIdentity: ConnectionIdentity) {
    var blockchain: Blockchain = Solana.Mainnet
    var authToken: String? = null

    suspend fun connect(sender: ActivityResultSender): TransactionResult<Unit> = transact(sender) { }

    suspend fun disconnect(sender: ActivityResultSender): TransactionResult<Unit> {
        if (!walletInstalled(sender)) return TransactionResult.NoWalletFound(NO_WALLET)
        authToken?.let { StandInWallet.deauthorize(it) }
        authToken = null
        return TransactionResult.Success(Unit, AuthorizationResult("", emptyList(), null))
    }

    /** Authorizes, handing [authToken] back to the wallet, which replaces it with a new one; then runs [block]. */
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T,
    ): TransactionResult<T> {
        if (!walletInstalled(sender)) return TransactionResult.NoWalletFound(NO_WALLET)
        return try {
            val auth = StandInWallet.authorize(authToken)
            authToken = auth.authToken
            TransactionResult.Success(AdapterOperations(auth.authToken).block(auth), auth)
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: e.javaClass.simpleName, e)
        }
    }

    private fun walletInstalled(sender: ActivityResultSender): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        @Suppress("DEPRECATION")
        return sender.activity.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }

    private companion object {
        const val NO_WALLET = "No wallet app handles solana-wallet:/v1/associate/local"
    }
}
