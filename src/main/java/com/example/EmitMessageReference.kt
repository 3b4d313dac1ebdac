/*
 * Exposes VoidkinViewModel.emitMessage as a String-to-Unit function bound to one view model
 * instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EmitMessageReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "emitMessage", "emitMessage(Ljava/lang/String;)V", 0), Function1<String, Unit>  {
  /**
   * The message passes through unchanged; the arity of 1 in the super call matches this single
   * parameter.
   */
  public override operator fun invoke(msg: String) {
    (receiver as VoidkinViewModel).emitMessage(msg)
  }
}
