package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.KeypairInfo
import com.garrorel.escrow.blockchain.models.SignerConfig
import kotlinx.coroutines.runBlocking

/**
 * Key files for the tests, made through the library's own generateKeypair by a service that
 * signs with the stand-in's Ledger device, so it needs no key file itself.
 */
object TestKeys {
    /**
     * Lazy, so the Ledger service is only built when a key is first needed.
     */
    private val keyMaker by lazy { BlockchainServiceImpl("test-keys", signerConfig = SignerConfig.Ledger()) }

    fun create(path: String): KeypairInfo = runBlocking {
        // overwriteExisting gives a new key even where the path already holds one.
        keyMaker.generateKeypair(path, overwriteExisting = true).getOrThrow()
    }

    /** A service on the ledger of rpcUrl, signing with a new key file at path */
    fun fileSigned(rpcUrl: String, path: String): BlockchainServiceImpl {
        // The file must exist before the constructor, which throws SignerException when it is
        // missing.
        create(path)
        return BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.File(path))
    }
}
