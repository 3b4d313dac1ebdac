/*
 * Describes one wallet app by name and package; both flags take defaults when omitted.
 */
package com.example.data.model

data class InstalledWalletInfo(
    val name: String,
    val packageName: String,
    val isSeekerNative: Boolean = false,
    val supportsMwa: Boolean = true
)
