/*
 * Turns a VoidkinViewModel into a callback that hands each message string to emitMessage.
 */
package com.example

import com.example.ui.VoidkinViewModel

class MessageEmitter(private val receiver: VoidkinViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.emitMessage(message)
    }
}
