/*
 * Exposes VoidkinViewModel.setHapticFeedback as a Boolean-to-Unit function bound to one view model
 * instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetHapticFeedbackReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "setHapticFeedback", "setHapticFeedback(Z)V", 0), Function1<Boolean, Unit>  {
  /**
   * The flag passes through unchanged; the "Z" in the signature string is the JVM descriptor for a
   * primitive boolean.
   */
  public override operator fun invoke(enabled: Boolean) {
    (receiver as VoidkinViewModel).setHapticFeedback(enabled)
  }
}
