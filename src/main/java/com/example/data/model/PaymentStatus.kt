/*
 * Three payment states with display labels; SUBMITTED displays as "Wallet Opened".
 */
package com.example.data.model

enum class PaymentStatus(val label: String) {
    PENDING("Pending"),
    SUBMITTED("Wallet Opened"),
    CONFIRMED("Confirmed")
}
