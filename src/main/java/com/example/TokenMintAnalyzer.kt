/*
 * A callback over a VoidkinViewModel that passes a mint string to analyzeTokenMint.
 */
package com.example

import com.example.ui.VoidkinViewModel

class TokenMintAnalyzer(private val receiver: VoidkinViewModel) : (String) -> Unit {
    override fun invoke(mintOverride: String) {
        receiver.analyzeTokenMint(mintOverride)
    }
}
