/*
 * Exposes VoidkinViewModel.clearRecentScans as a no-argument function bound to one view model, for
 * passing as a callback.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearRecentScansReference(viewModel: Any) : FunctionReferenceImpl(0, viewModel, VoidkinViewModel::class.java, "clearRecentScans", "clearRecentScans()V", 0), Function0<Unit>  {
  /**
   * Each call casts the stored receiver and forwards, keeping no state between calls.
   */
  public override operator fun invoke() {
    (receiver as VoidkinViewModel).clearRecentScans()
  }
}
