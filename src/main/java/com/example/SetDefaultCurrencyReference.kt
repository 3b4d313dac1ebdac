/*
 * Exposes VoidkinViewModel.setDefaultCurrency as a String-to-Unit function bound to one view model
 * instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetDefaultCurrencyReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "setDefaultCurrency", "setDefaultCurrency(Ljava/lang/String;)V", 0), Function1<String, Unit>  {
  /**
   * The currency code is forwarded as given; no checking of it happens at this layer.
   */
  public override operator fun invoke(code: String) {
    (receiver as VoidkinViewModel).setDefaultCurrency(code)
  }
}
