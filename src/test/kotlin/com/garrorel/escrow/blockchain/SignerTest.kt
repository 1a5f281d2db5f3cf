/*
 * Checks that each SignerConfig kind gives BlockchainServiceImpl an authorityPubkey as soon as it
 * is constructed. Also checks that the constructor throws SignerException for a missing key file
 * or an absent signer config.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.SignerConfig
import com.garrorel.escrow.blockchain.signing.SignerException
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SignerTest {
    private val rpcUrl = "signer-test"

    @TempDir
    lateinit var dir: Path

    @Test
    fun `each signer config gives the authority key`() {
        val file = TestKeys.create(dir.resolve("file.json").toString())
        // With a file config, the authority is the public key stored in that file.
        assertEquals(file.publicKey, BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.File(file.storagePath)).authorityPubkey)

        // The build points CORAL_WALLET_KEY at a path; the key file is made there
        val env = TestKeys.create(System.getenv("CORAL_WALLET_KEY"))
        // Environment() with its defaults resolves to the key file that CORAL_WALLET_KEY points
        // at.
        assertEquals(env.publicKey, BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.Environment()).authorityPubkey)

        val crossmint = SignerConfig.Crossmint("key", "email:a@b.c:solana", "WalletAddress1111", "admin")
        // With a crossmint config, the authority is the wallet address itself.
        assertEquals("WalletAddress1111", BlockchainServiceImpl(rpcUrl, signerConfig = crossmint).authorityPubkey)

        val ledger0 = BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.Ledger(0)).authorityPubkey
        val ledger1 = BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.Ledger(1)).authorityPubkey
        // Ledger keys depend on the derivation index: 0 and 1 give different keys, and 0 gives the
        // same key each time.
        assertNotEquals(ledger0, ledger1)
        assertEquals(ledger0, BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.Ledger(0)).authorityPubkey)
    }

    @Test
    fun `a missing key file or no signer fails the constructor`() {
        assertThrows<SignerException> {
            BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.File(dir.resolve("missing.json").toString()))
        }
        // A service with no signerConfig fails at construction rather than at its first call.
        assertThrows<SignerException> { BlockchainServiceImpl(rpcUrl) }
    }
}
