/*
 * Exposes VoidkinViewModel.updateProfile as a three-argument function taking a name, an optional
 * avatar URI and an Int avatar preset.
 */
package com.example

import com.example.ui.VoidkinViewModel
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UpdateProfileReference(viewModel: Any) : FunctionReferenceImpl(3, viewModel, VoidkinViewModel::class.java, "updateProfile", "updateProfile(Ljava/lang/String;Ljava/lang/String;I)V", 0), Function3<String, String?, Int, Unit>  {
  /**
   * Only avatarUri may be null; all three arguments are forwarded in the same order they arrive.
   */
  public override operator fun invoke(
    name: String,
    avatarUri: String?,
    avatarPreset: Int
  ) {
    (receiver as VoidkinViewModel).updateProfile(name, avatarUri, avatarPreset)
  }
}
