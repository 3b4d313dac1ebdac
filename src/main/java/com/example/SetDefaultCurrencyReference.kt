package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * invoke casts the stored receiver, so anything but a VoidkinViewModel throws ClassCastException
 * on the first call.
 */
internal class SetDefaultCurrencyReference(viewModel: Any) : FunctionReferenceImpl(1, viewModel, VoidkinViewModel::class.java, "setDefaultCurrency", "setDefaultCurrency(Ljava/lang/String;)V", 0), Function1<String, Unit>  {
  public override operator fun invoke(p0: String) {
    (receiver as VoidkinViewModel).setDefaultCurrency(p0)
  }
}
