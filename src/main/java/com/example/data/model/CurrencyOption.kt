/*
 * Immutable value for one currency choice, with data-class equality and copy().
 */
package com.example.data.model

data class CurrencyOption(
    val code: String,
    val symbol: String,
    val name: String,
    val geckoKey: String
)
