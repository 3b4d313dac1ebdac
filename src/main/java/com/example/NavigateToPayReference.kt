/*
 * Exposes VoidkinViewModel.navigateToPay as a function from PaySubTab to Unit, bound to one view
 * model instance.
 */
package com.example

import com.example.ui.PaySubTab
import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class NavigateToPayReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "navigateToPay", "navigateToPay(Lcom/example/ui/PaySubTab;)V", 0), Function1<PaySubTab, Unit>  {
  /**
   * The signature string in the super call names PaySubTab's class directly, so it must stay in
   * step with navigateToPay's parameter.
   */
  public override operator fun invoke(subTab: PaySubTab) {
    (receiver as VoidkinViewModel).navigateToPay(subTab)
  }
}
