/*
 * Checks SolanaPayParser from the caller's side: mints, a symbol, URLs and free text must yield a
 * TokenMint, while blank or malformed input yields Invalid. It also checks that a Solana Pay link
 * built by the parser parses back to the same fields.
 */
package com.example.util

import com.example.data.model.SolanaTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolanaPayParserTest {
    private val mint = SolanaTokens.JUP_MINT
    private val recipient = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"

    /**
     * The cast throws ClassCastException when the result is not a TokenMint, so a wrong result
     * type fails the test without an assertion message.
     */
    private fun tokenOf(input: String) = (SolanaPayParser.parseScanInput(input) as ScanInputResult.TokenMint).mintAddress

    @Test
    fun scanInputFindsMintsSymbolsAndUrls() {
        assertEquals(mint, tokenOf("  $mint "))
        assertEquals(SolanaTokens.BONK_MINT, tokenOf("bonk"))
        // The inputMint value "x" must be passed over, and the outputMint is the one returned.
        assertEquals(mint, tokenOf("https://jup.ag/swap?inputMint=x&outputMint=$mint"))
        assertEquals(mint, tokenOf("https://www.geckoterminal.com/solana/tokens/$mint"))
        assertEquals(mint, tokenOf("https://jup.ag/swap/SOL-$mint"))
        assertEquals(mint, tokenOf("look at $mint, it pumps"))
    }

    @Test
    fun scanInputRejectsEmptyAndGarbage() {
        assertTrue(SolanaPayParser.parseScanInput("  ") is ScanInputResult.Invalid)
        assertTrue(SolanaPayParser.parseScanInput("hello world") is ScanInputResult.Invalid)
        assertTrue(SolanaPayParser.parseScanInput("solana:notAnAddress") is ScanInputResult.Invalid)
        // 0, O, I and l are not Base58; a run longer than 44 characters is no address.
        assertFalse(SolanaPayParser.isValidSolanaAddress("0OIl" + mint.drop(4)))
        // Two mints joined behind an "x" make one unbroken run, and no mint may be cut out of it.
        assertTrue(SolanaPayParser.parseScanInput("x" + mint + mint) is ScanInputResult.Invalid)
    }

    @Test
    fun solanaPayLinkRoundTrips() {
        val uri = SolanaPayParser.buildSolanaPayUri(
            recipient = recipient, amount = 12.5, splTokenMint = SolanaTokens.USDC_MINT,
            label = "Coffee & Co", message = "Order 42 paid", memo = "table 7",
        )
        // Passing uri as the message shows the whole link on failure, and the prefix fixes amount
        // before spl-token.
        assertTrue(uri, uri.startsWith("solana:$recipient?amount=12.5&spl-token="))
        val request = (SolanaPayParser.parseScanInput(uri) as ScanInputResult.SolanaPay).request
        assertEquals(recipient, request.recipient)
        // A delta of 0.0 demands exact equality, which holds because 12.5 is exact in binary.
        assertEquals(12.5, request.amount!!, 0.0)
        assertEquals(SolanaTokens.USDC_MINT, request.splTokenMint)
        // The "&" inside the label must survive, so it cannot split the query.
        assertEquals("Coffee & Co", request.label)
        assertEquals("Order 42 paid", request.message)
        assertEquals("table 7", request.memo)
        // 3.0 must be written as "3", and a null token adds no spl-token parameter.
        assertEquals("solana:$recipient?amount=3", SolanaPayParser.buildSolanaPayUri(recipient, 3.0, null))
    }
}
