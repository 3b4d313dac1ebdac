/*
 * Models a token risk check as idle, loading for a mint address, a finished report, or an error.
 */
package com.example.ui

import com.example.data.model.TokenRiskReport

sealed interface RiskAnalysisState {
    data object Idle : RiskAnalysisState
    data class Loading(val mintAddress: String) : RiskAnalysisState
    data class Success(val report: TokenRiskReport) : RiskAnalysisState
    data class Error(val message: String, val lastInput: String) : RiskAnalysisState
}
