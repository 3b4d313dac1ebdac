/*
 * Exposes VoidkinViewModel.openWalletSheet as a no-argument function bound to one view model, for
 * passing as a callback.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenWalletSheetReference(viewModel: Any) : FunctionReferenceImpl(0, viewModel, VoidkinViewModel::class.java, "openWalletSheet", "openWalletSheet()V", 0), Function0<Unit>  {
  /**
   * Forwards with no arguments; the arity of 0 in the super call matches Function0.
   */
  public override operator fun invoke() {
    (receiver as VoidkinViewModel).openWalletSheet()
  }
}
