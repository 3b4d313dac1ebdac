/*
 * Three authority states, each with a display label; UNKNOWN displays as "Unavailable".
 */
package com.example.data.model

enum class AuthorityStatus(val label: String) {
    REVOKED("Revoked"),
    ACTIVE("Active"),
    UNKNOWN("Unavailable")
}
