/*
 * Creates a mint on its own ledger, opens the authority's token account for it and mints into that
 * account. It also checks the refusals for a zero amount and for a target that is not a token
 * account of the mint.
 */
package com.garrorel.escrow.blockchain

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TokenTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a mint, its token account and minted tokens`() = runBlocking<Unit> {
        val service = TestKeys.fileSigned("token-test", dir.resolve("authority.json").toString())
        val mint = service.createMint().getOrThrow()
        // A new mint has 9 decimals.
        assertEquals(9, mint.decimals)

        val ata = service.createATA(mint.mintPubkey, service.authorityPubkey).getOrThrow()
        // Repeating createATA for the same mint and owner returns the same account address rather
        // than failing.
        assertEquals(ata, service.createATA(mint.mintPubkey, service.authorityPubkey).getOrThrow())
        assertTrue(service.mintTo(mint.mintPubkey, ata, 1_000L).getOrThrow().signature.isNotBlank())

        // Minting an amount of 0 fails.
        assertTrue(service.mintTo(mint.mintPubkey, ata, 0L).isFailure)
        // Only an account of that mint takes its tokens
        assertTrue(service.mintTo(mint.mintPubkey, service.authorityPubkey, 1_000L).isFailure)
    }
}
