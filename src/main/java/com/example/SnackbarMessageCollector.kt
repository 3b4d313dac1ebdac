/*
 * Collects a flow of Strings by showing each value as a snackbar, and emit suspends until
 * showSnackbar returns.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(private val snackbarHostState: SnackbarHostState) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
