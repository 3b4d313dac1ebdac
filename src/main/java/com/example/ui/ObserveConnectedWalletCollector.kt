/*
 * Handles each user profile update by clearing the view model's balance state when no wallet
 * address is set, and by refreshing balances only when the address differs from the one last
 * loaded, which is stored in a shared Ref.
 */
package com.example.ui

import com.example.data.model.UserProfile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/** Clears the balance when no wallet is connected and reloads it when the address changes. */
internal class ObserveConnectedWalletCollector(
    private val lastLoadedAddress: Ref.ObjectRef<String?>,
    private val viewModel: VoidkinViewModel
) {
    suspend fun invoke(userProfile: UserProfile) {
        val addr = userProfile.walletAddress
        if (addr.isNullOrBlank()) {
            // Resetting this means reconnecting the same address later counts as new and reloads
            // its balance.
            lastLoadedAddress.element = null
            viewModel._uiState.update {
                it.copy(
                    isLoadingBalances = false,
                    walletHoldings = emptyList(),
                    walletValueUsd = 0.00,
                    balanceError = null
                )
            }
        } else if (addr != lastLoadedAddress.element) {
            // Recorded before the refresh so that repeated profile updates with the same address
            // do not start another load.
            lastLoadedAddress.element = addr
            viewModel.refreshWalletBalance(addr)
        }
    }
}
