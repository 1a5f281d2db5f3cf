/*
 * Checks the three outcomes of generateKeypair on a single path. Also checks that
 * registerCrossmintDevice acts only on a crossmint device that is not yet registered. Key files
 * live under a JUnit temp dir, and both tests share the ledger named by rpcUrl.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KeypairAndDeviceTest {
    private val rpcUrl = "keypair-device-test"

    @TempDir
    lateinit var dir: Path

    @Test
    fun `a keypair is made, then loaded, then overwritten`() = runBlocking<Unit> {
        val service = TestKeys.fileSigned(rpcUrl, dir.resolve("authority.json").toString())
        // The nested directory does not exist yet, so the first call has to create the parent path
        // as well as the file.
        val path = dir.resolve("nested/device.json").toString()

        val made = service.generateKeypair(path).getOrThrow()
        assertTrue(made.createdNew)
        assertEquals(path, made.storagePath)

        // A second call on an existing file loads that file rather than making a new one:
        // createdNew is false and the public key is the same.
        val loaded = service.generateKeypair(path).getOrThrow()
        assertFalse(loaded.createdNew)
        assertEquals(made.publicKey, loaded.publicKey)

        // overwriteExisting = true replaces the file with a fresh key, so createdNew is true again
        // and the public key changes.
        val replaced = service.generateKeypair(path, overwriteExisting = true).getOrThrow()
        assertTrue(replaced.createdNew)
        assertNotEquals(made.publicKey, replaced.publicKey)
    }

    @Test
    fun `only an unregistered Crossmint device is registered`() = runBlocking<Unit> {
        val fileSigned = TestKeys.fileSigned(rpcUrl, dir.resolve("authority.json").toString())
        // A file-signed service has no device to register, so the call succeeds with null rather
        // than failing.
        assertNull(fileSigned.registerCrossmintDevice().getOrThrow())

        val devicePath = dir.resolve("device.json").toString()
        TestKeys.create(devicePath)
        val crossmint = CoralRequestBuilders.crossmintWithDeviceKeypair(
            "api-key", "email:agent@example.com:solana", "CrossmintWallet1", "admin", devicePath
        )
        val service = BlockchainServiceImpl(rpcUrl, signerConfig = crossmint)
        // The first registration returns a non-blank string. A second call on the same device
        // returns null because that device is now registered.
        assertTrue(service.registerCrossmintDevice().getOrThrow()!!.isNotBlank())
        assertNull(service.registerCrossmintDevice().getOrThrow())

        // The new wallet address gives a device that is not yet registered. The empty apiKey then
        // turns the call into a failure instead of a null.
        val noKey = crossmint.copy(walletAddress = "CrossmintWallet2", apiKey = "")
        assertTrue(BlockchainServiceImpl(rpcUrl, signerConfig = noKey).registerCrossmintDevice().isFailure)
    }
}
