/*
 * Exposes VoidkinViewModel.analyzeTokenMint as a String-to-Unit function bound to one view model
 * instance.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AnalyzeTokenMintReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "analyzeTokenMint", "analyzeTokenMint(Ljava/lang/String;)V", 0), Function1<String, Unit>  {
  /**
   * The constructor accepts Any, so a receiver that is not a VoidkinViewModel fails only here,
   * with a ClassCastException.
   */
  public override operator fun invoke(mintAddress: String) {
    (receiver as VoidkinViewModel).analyzeTokenMint(mintAddress)
  }
}
