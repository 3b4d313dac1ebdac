/*
 * A callback over a VoidkinViewModel that passes the given TokenRiskReport unchanged to
 * toggleWatchlist.
 */
package com.example

import com.example.data.model.TokenRiskReport
import com.example.ui.VoidkinViewModel

class WatchlistToggler(private val receiver: VoidkinViewModel) : (TokenRiskReport) -> Unit {
    override fun invoke(report: TokenRiskReport) {
        receiver.toggleWatchlist(report)
    }
}
