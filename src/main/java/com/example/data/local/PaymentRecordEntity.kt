package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "payment_records")
data class PaymentRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val direction: String,
    val amountDisplay: Double, // The display amount (e.g. 1.25)
    val currency: String, // The display currency (e.g. "SOL", "USDC")
    val usdcSettlementAmount: Double, // The USDC amount settled
    val payTokenSymbol: String,
    val recipientAddress: String,
    val merchantLabel: String?,
    val memo: String?,
    val solanaPayUri: String, // Raw URI string/deep link
    val status: String,
    val txSignature: String?,
    val timestamp: Long = System.currentTimeMillis()
)
