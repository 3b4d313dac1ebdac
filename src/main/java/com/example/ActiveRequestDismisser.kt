/*
 * Turns a VoidkinViewModel into a no-argument callback that runs dismissActiveRequest.
 */
package com.example

import com.example.ui.VoidkinViewModel

class ActiveRequestDismisser(private val receiver: VoidkinViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissActiveRequest()
    }
}
