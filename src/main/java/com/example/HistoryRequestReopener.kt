/*
 * Turns a VoidkinViewModel into a one-argument callback that passes the given PaymentRecordEntity
 * straight to reopenHistoryRequest.
 */
package com.example

import com.example.data.local.PaymentRecordEntity
import com.example.ui.VoidkinViewModel

class HistoryRequestReopener(private val receiver: VoidkinViewModel) : (PaymentRecordEntity) -> Unit {
    override fun invoke(record: PaymentRecordEntity) {
        receiver.reopenHistoryRequest(record)
    }
}
