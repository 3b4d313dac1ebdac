/*
 * Defines the four main tabs, each pairing a route string with its shown label.
 */
package com.example.ui

enum class VoidkinTab(val route: String, val label: String) {
    HOME("home", "Home"),
    SCAN_BUY("scan_buy", "Scan & Buy"),
    PAY("pay", "Pay"),
    PROFILE("profile", "Profile"),
}
