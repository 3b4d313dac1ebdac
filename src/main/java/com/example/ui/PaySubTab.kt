/*
 * Lists the three Pay sub-tabs in declaration order, each with its display label.
 */
package com.example.ui

enum class PaySubTab(val label: String) {
    REQUEST("Request"),
    PAY("Pay"),
    HISTORY("History"),
}
