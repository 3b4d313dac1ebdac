package com.example.data.model

/**
 * Equality and hashing cover title, detail and level together.
 */
data class RiskFactor(
    val title: String,
    val detail: String,
    val level: RiskLevel
)
