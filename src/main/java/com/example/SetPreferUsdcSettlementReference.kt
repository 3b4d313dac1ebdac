/*
 * Exposes VoidkinViewModel.setPreferUsdcSettlement as a Boolean-to-Unit function bound to one view
 * model instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetPreferUsdcSettlementReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "setPreferUsdcSettlement", "setPreferUsdcSettlement(Z)V", 0), Function1<Boolean, Unit>  {
  /**
   * Forwards the flag unchanged; the receiver is cast on every call, not once at construction.
   */
  public override operator fun invoke(enabled: Boolean) {
    (receiver as VoidkinViewModel).setPreferUsdcSettlement(enabled)
  }
}
