/*
 * Turns off NFC reader mode on the given activity when a Compose DisposableEffect leaves
 * composition or restarts.
 */
package com.example

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.NfcPaymentController

class NfcReaderModeDisposable(
  private val activity: ComponentActivity,
) : DisposableEffectResult {
  override fun dispose() {
    NfcPaymentController.disableReaderMode(activity)
  }
}
