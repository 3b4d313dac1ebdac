/*
 * Three payment directions, each with a display label that matches its name.
 */
package com.example.data.model

enum class PaymentDirection(val label: String) {
    REQUESTED("Requested"),
    SENT("Sent"),
    RECEIVED("Received")
}
