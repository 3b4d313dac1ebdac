package com.example.ui

/**
 * Keeps the displayed amount in its currency separate from the USDC settlement amount.
 */
data class ActivePaymentRequest(
    val recordId: Long,
    val amountDisplay: Double,
    val currency: String,
    val usdcSettlementAmount: Double,
    val recipientAddress: String,
    val merchantLabel: String?,
    val memo: String?,
    val solanaPayUri: String,
    val nfcArmed: Boolean,
)
