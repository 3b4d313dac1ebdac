/*
 * Coordinates Solana wallet use on Android without holding keys. It finds wallet apps by probing
 * fixed package names and by asking which activities handle the local association URI. It routes
 * connect, disconnect and sign-and-send requests through one lazily built Mobile Wallet Adapter,
 * whose blockchain and auth token are shared state that each call overwrites before use and that
 * disconnect clears afterward. Failures come back as outcome objects with user-facing messages
 * instead of thrown exceptions. Solana Pay URIs and Jupiter swap pages are handed to other apps
 * through ACTION_VIEW intents.
 */
package com.example.data.wallet

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import com.example.data.model.InstalledWalletInfo
import com.example.util.Base58
import com.example.util.SolanaPayParser
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult

/** SolanaWalletManager orchestrates Solana Mobile Wallet Adapter connections,
 * wallet discovery, and transaction request coordination across Seeker Seed Vault,
 * Phantom, Solflare, Backpack, and MWA-compatible wallets.
 * No private keys or seed phrases are handled or stored here;
 * all signing is delegated to external wallet apps. */
class SolanaWalletManager(private val context: Context) {

    // Connection identity surfaced during MWA handshake
    private val connectionIdentity = ConnectionIdentity(
        identityUri = Uri.parse("https://app.example"),
        iconUri = Uri.parse("favicon.ico"),
        identityName = "VOIDKIN"
    )

    /**
     * Built on first use and reused by every MWA call, so a token set by one call stays on the
     * adapter until another call replaces or clears it.
     */
    private val walletAdapter: MobileWalletAdapter by lazy {
        MobileWalletAdapter(connectionIdentity).apply {
            // Callers may adjust blockchain at runtime
            blockchain = Solana.Mainnet
        }
    }

    /** Heuristic to detect Solana Seeker physical devices. */
    fun isSolanaSeekerDevice(): Boolean {
        // The Elvis fallbacks turn any missing build field into an empty string, so the substring
        // checks below simply fail instead of throwing.
        val brand = Build.BRAND ?: ""
        val model = Build.MODEL ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        // Any one match is enough: a device whose MODEL is "Saga" passes through the "saga" check
        // even if brand and manufacturer mention nothing.
        return brand.contains("solana", ignoreCase = true) ||
               manufacturer.contains("solana", ignoreCase = true) ||
               model.contains("seeker", ignoreCase = true) ||
               model.contains("saga", ignoreCase = true)
    }

    /** Discover installed Solana wallet apps relevant to MWA and Seed Vault. */
    fun detectInstalledWallets(): List<InstalledWalletInfo> {
        val pm = context.packageManager
        val discovered = mutableListOf<InstalledWalletInfo>()

        // Known Solana wallet packages to probe
        val knownPackages = listOf(
            Triple("Seeker Seed Vault", "com.solanamobile.seedvaultimpl", true),
            Triple("Phantom", "app.phantom", false),
            Triple("Solflare", "com.solflare.mobile", false),
            Triple("Backpack", "app.backpack.mobile", false),
            Triple("MWA Fake Wallet", "com.solanamobile.walletadapter.fakewallet", false)
        )

        // Fixed entries are added first and in list order, and only the entry flagged true in the
        // triple is marked as the Seeker vault.
        knownPackages.forEach { (label, pkg, isSeeker) ->
            if (isPackageInstalled(pm, pkg)) {
                discovered.add(InstalledWalletInfo(label, pkg, isSeeker, true))
            }
        }

        // MWA discovery: query any activity handling the local association intent.
        // This catches Seed Vault and any other MWA-compliant wallet even if not explicitly listed.
        val mwaIntent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        // API 33 and above require the ResolveInfoFlags overload; older releases only have the
        // int-flag form.
        val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(mwaIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(mwaIntent, 0)
        }

        resolveInfos.forEach { resolveInfo ->
            val pkg = resolveInfo.activityInfo?.packageName ?: return@forEach
            // The check also sees entries added earlier in this loop, so a package with several
            // matching activities, or one already found by name, appears once.
            if (discovered.none { it.packageName == pkg }) {
                // Falls back to the package name when the activity has no label or only a blank
                // one.
                val label = resolveInfo.loadLabel(pm)?.toString()?.takeIf { it.isNotBlank() } ?: pkg
                val isSeeker = pkg.contains("solanamobile", ignoreCase = true)
                discovered.add(InstalledWalletInfo(label, pkg, isSeeker, true))
            }
        }

        // Empty when neither the name probe nor the intent query found anything.
        return discovered
    }

    /**
     * Authorize with a real MWA-compatible wallet and return the first connected public key.
     */
    suspend fun connectWithMwa(
        sender: ActivityResultSender,
        savedAuthToken: String? = null
    ): MwaConnectOutcome {
        // Target Mainnet and reuse a persisted auth token if any
        walletAdapter.blockchain = Solana.Mainnet
        // Assigning null also drops any token left on the shared adapter by an earlier call.
        walletAdapter.authToken = savedAuthToken

        return try {
            when (val result = walletAdapter.connect(sender)) {
                is TransactionResult.Success -> {
                    val auth = result.authResult
                    // The return exits connectWithMwa itself, so a success with an empty account
                    // list is reported as a failure.
                    val account = auth.accounts.firstOrNull()
                        ?: return MwaConnectOutcome.Failure("Wallet connected but returned no accounts.")

                    // The raw public key bytes become the usual Base58 address string.
                    val base58 = Base58.encode(account.publicKey)
                    // Prefers a non-blank account label, then the wallet URI host with its first
                    // letter capitalised (host "wallet.example" gives "Wallet.example"), then a
                    // device-based default.
                    val label = account.accountLabel?.takeIf { it.isNotBlank() }
                        ?: auth.walletUriBase?.host?.replaceFirstChar { it.uppercase() }
                        ?: if (isSolanaSeekerDevice()) "Seeker Seed Vault" else "MWA Wallet"

                    MwaConnectOutcome.Connected(
                        publicKeyBase58 = base58,
                        authToken = auth.authToken,
                        providerLabel = label
                    )
                }
                is TransactionResult.NoWalletFound ->
                    MwaConnectOutcome.NoWalletFound(
                        "No MWA-compatible Solana wallet found. Install Phantom, Solflare, Backpack, or Seed Vault, or sync a public address below."
                    )
                is TransactionResult.Failure -> {
                    val msg = result.e.localizedMessage.orEmpty()
                    // Matches on message text, so "User declined" is reported as cancelled, while
                    // an empty message falls back to the exception's class name.
                    val friendly = if (msg.contains("cancel", ignoreCase = true) || msg.contains("declined", ignoreCase = true)) {
                        "Wallet connection cancelled."
                    } else {
                        "Wallet connection failed: ${msg.ifBlank { result.e.javaClass.simpleName }}"
                    }
                    MwaConnectOutcome.Failure(friendly)
                }
            }
        } catch (e: Exception) {
            // Only Exception is caught here; an Error thrown by the adapter still propagates to
            // the caller.
            MwaConnectOutcome.Failure("Wallet adapter error: ${e.localizedMessage ?: "Unknown error"}")
        }
    }

    /** Cleanly deauthorize the current wallet session when the user disconnects. */
    suspend fun disconnectMwa(sender: ActivityResultSender, savedAuthToken: String?) {
        // With no stored token there is no session to revoke, so the wallet is not contacted.
        if (savedAuthToken.isNullOrBlank()) return
        try {
            // Use the disconnect transactor with the stored auth token
            walletAdapter.authToken = savedAuthToken
            walletAdapter.disconnect(sender)
        } catch (_: Throwable) {
            // Best-effort revocation
        } finally {
            // Runs whether or not revocation succeeded, so the next call starts with no token
            // unless it sets one.
            walletAdapter.authToken = null
        }
    }

    /**
     * Sign and broadcast a Solana transaction payload (e.g., a Jupiter swap transaction)
     * via Mobile Wallet Adapter. The external wallet performs signing and broadcast;
     * this app never touches private keys.
     */
    suspend fun signAndSendBase64Transaction(
        sender: ActivityResultSender,
        base64Transaction: String,
        savedAuthToken: String? = null
    ): MwaTxOutcome {
        // Decode transaction bytes safely
        val txBytes = try {
            // A malformed payload makes decode throw; the function returns before the adapter's
            // blockchain or token is changed.
            Base64.decode(base64Transaction, Base64.DEFAULT)
        } catch (_: Throwable) {
            return MwaTxOutcome.Failure("Invalid transaction payload returned by Jupiter.")
        }

        walletAdapter.blockchain = Solana.Mainnet
        walletAdapter.authToken = savedAuthToken

        return try {
            // The block runs inside the wallet session and sends exactly one transaction.
            val txResult = walletAdapter.transact(sender) {
                signAndSendTransactions(arrayOf(txBytes))
            }

            when (txResult) {
                is TransactionResult.Success -> {
                    // Only the first signature is used; when none or an empty one comes back, the
                    // placeholder "submitted" is returned in its place.
                    val sigBytes = txResult.payload.signatures.firstOrNull()
                    val sigBase58 = if (sigBytes != null && sigBytes.isNotEmpty()) {
                        Base58.encode(sigBytes)
                    } else {
                        "submitted"
                    }
                    MwaTxOutcome.Sent(
                        signatureBase58 = sigBase58,
                        updatedAuthToken = txResult.authResult.authToken
                    )
                }
                is TransactionResult.NoWalletFound ->
                    MwaTxOutcome.NoWalletFound("No MWA-compatible wallet found to sign this transaction.")
                is TransactionResult.Failure -> {
                    val msg = txResult.e.localizedMessage.orEmpty()
                    // Here "reject" is matched where connectWithMwa matches "declined".
                    val friendly = if (msg.contains("cancel", ignoreCase = true) || msg.contains("reject", ignoreCase = true)) {
                        "Transaction rejected in wallet."
                    } else {
                        "Signing failed: ${msg.ifBlank { txResult.e.javaClass.simpleName }}"
                    }
                    MwaTxOutcome.Failure(friendly)
                }
            }
        } catch (e: Exception) {
            MwaTxOutcome.Failure("Transaction error: ${e.localizedMessage ?: "Unknown error"}")
        }
    }

    /**
     * Deep-link a Solana Pay transfer URI to an installed external Solana wallet.
     */
    fun launchSolanaPayTransfer(solanaPayUri: String): WalletLaunchResult {
        // NEW_TASK is needed because the stored context may not be an Activity, and starting an
        // activity from such a context requires it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(solanaPayUri)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return try {
            // Launch the first resolving app other than this one.
            val pm = context.packageManager
            val resolvers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
            // Takes resolvers in the order the package manager returns them, skipping this app in
            // case it also handles the URI.
            val walletResolver = resolvers.firstOrNull { resolver ->
                resolver.activityInfo?.packageName != context.packageName // ignore this app itself
            }

            if (walletResolver != null) {
                // Restricts the intent to the chosen package so the launch goes to that wallet.
                intent.setPackage(walletResolver.activityInfo.packageName)
                context.startActivity(intent)
                WalletLaunchResult.Launched("Payment request sent to your Solana wallet for signing.")
            } else {
                // No web fallback exists for a Solana Pay transfer, so the URL field is left null.
                WalletLaunchResult.NoWalletFound(
                    fallbackWebUrl = null,
                    message = "No external Solana wallet installed to sign this transfer. Copy the Solana Pay URI or connect an MWA wallet."
                )
            }
        } catch (e: Throwable) {
            // Catches any Throwable from the query or from startActivity, such as an activity that
            // vanished after resolution.
            WalletLaunchResult.Error("Unable to open wallet: ${e.localizedMessage}")
        }
    }

    /**
     * Open the Jupiter web swap page with prefilled amountIn.
     */
    fun launchJupiterWebFallback(
        outputMint: String,
        inputMint: String,
        amountIn: Double?
    ): WalletLaunchResult {
        // amountIn may be null; how that shapes the URL is decided by the parser.
        val jupUrl = SolanaPayParser.buildJupiterSwapUrl(outputMint, inputMint, amountIn)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jupUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            // A null resolveActivity means no app can open the URL; the result then carries the
            // URL so the caller can still show or copy it.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                WalletLaunchResult.Launched("Opening Jupiter swap in browser…")
            } else {
                WalletLaunchResult.NoWalletFound(jupUrl, "No browser or wallet found to open Jupiter.")
            }
        } catch (e: Throwable) {
            WalletLaunchResult.Error("Swap launch failed: ${e.localizedMessage}")
        }
    }

    // --- helpers ---
    private fun isPackageInstalled(pm: PackageManager, pkg: String): Boolean {
        // getPackageInfo throws when the package is absent, so reaching the next line means it was
        // found.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
            true
        } catch (_: Throwable) {
            // Any failure, not just a missing package, counts as not installed.
            false
        }
    }
}
