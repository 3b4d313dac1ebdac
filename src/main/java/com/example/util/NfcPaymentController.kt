package com.example.util

import android.app.Activity
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Handler
import android.os.Looper

/**
 * NFC reader mode for Solana Pay links. With a link to write, each tag that comes near gets it as
 * an NDEF URI record; without one, the first URI record on the tag is read and handed on. Both
 * callbacks run on the main thread.
 */
object NfcPaymentController {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun enableReaderModeForWriteOrRead(
        activity: Activity,
        payUriToWrite: String?,
        onTagRead: (String) -> Unit,
        onTagWritten: (Result<Unit>) -> Unit,
    ) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        if (!adapter.isEnabled) return
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
        adapter.enableReaderMode(activity, { tag -> handleTag(tag, payUriToWrite, onTagRead, onTagWritten) }, flags, null)
    }

    fun disableReaderMode(activity: Activity) {
        runCatching { NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity) }
    }

    private fun handleTag(tag: Tag, payUriToWrite: String?, onTagRead: (String) -> Unit, onTagWritten: (Result<Unit>) -> Unit) {
        val ndef = Ndef.get(tag)
        if (payUriToWrite != null) {
            val result = runCatching {
                checkNotNull(ndef) { "This tag does not support NDEF" }
                ndef.connect()
                try {
                    check(ndef.isWritable) { "This tag is read-only" }
                    ndef.writeNdefMessage(buildUriMessage(payUriToWrite))
                } finally {
                    runCatching { ndef.close() }
                }
            }
            mainHandler.post { onTagWritten(result) }
        } else {
            // The message read when the tag was discovered; no connection is needed for it.
            val uri = ndef?.cachedNdefMessage?.let { readUri(it) } ?: return
            mainHandler.post { onTagRead(uri) }
        }
    }

    fun buildUriMessage(uri: String): NdefMessage = NdefMessage(NdefRecord.createUri(uri))

    /** The first record that holds a URI, as text. */
    fun readUri(message: NdefMessage): String? =
        message.records.firstNotNullOfOrNull { record -> record.toUri()?.toString() }
}
