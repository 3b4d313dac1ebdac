/*
 * Three severity levels, each paired with a readable display label.
 */
package com.example.data.model

enum class RiskLevel(val label: String) {
    LOW("Low Risk"),
    MEDIUM("Medium Risk"),
    HIGH("High Risk")
}
