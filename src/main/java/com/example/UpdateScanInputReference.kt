/*
 * Exposes VoidkinViewModel.updateScanInput as a String-to-Unit function bound to one view model
 * instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UpdateScanInputReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "updateScanInput", "updateScanInput(Ljava/lang/String;)V", 0), Function1<String, Unit>  {
  /**
   * The input string is forwarded unchanged, with no trimming or validation at this layer.
   */
  public override operator fun invoke(input: String) {
    (receiver as VoidkinViewModel).updateScanInput(input)
  }
}
