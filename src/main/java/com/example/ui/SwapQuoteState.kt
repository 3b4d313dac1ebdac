/*
 * Tracks a swap quote as idle, loading, ready with a Jupiter quote, or failed with a message.
 */
package com.example.ui

import com.example.data.model.JupiterQuote

sealed interface SwapQuoteState {
    data object Idle : SwapQuoteState
    data object Loading : SwapQuoteState
    data class Ready(val quote: JupiterQuote) : SwapQuoteState
    data class Error(val message: String) : SwapQuoteState
}
