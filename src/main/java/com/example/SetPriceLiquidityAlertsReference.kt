/*
 * Exposes VoidkinViewModel.setPriceLiquidityAlerts as a Boolean-to-Unit function bound to one view
 * model instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetPriceLiquidityAlertsReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "setPriceLiquidityAlerts", "setPriceLiquidityAlerts(Z)V", 0), Function1<Boolean, Unit>  {
  /**
   * Both true and false go straight to the view model; this class holds no state besides its
   * receiver.
   */
  public override operator fun invoke(enabled: Boolean) {
    (receiver as VoidkinViewModel).setPriceLiquidityAlerts(enabled)
  }
}
