/*
 * Immutable snapshot of one payment request: displayed amount and currency, USDC settlement
 * amount, optional label and memo.
 */
package com.example.ui

data class ActivePaymentRequest(
    val id: Long,
    val amountDisplay: Double,
    val currencyDisplay: String,
    val usdcSettlementAmount: Double,
    val recipientAddress: String,
    val merchantLabel: String?,
    val memo: String?,
    val solanaPayUri: String,
    val nfcArmed: Boolean,
)
