/*
 * Wraps a native signing library behind typed Kotlin calls for escrow sessions, deposits, claims,
 * refunds, mint creation, minting and associated token account creation. Each operation builds a
 * protobuf request and passes its bytes and length to the matching native function. That function
 * returns a pointer to a serialized CoralResponse and writes its length into a one-element int
 * array. The bytes are copied, parsed and checked for success and the expected sub-message, and
 * the native buffer is released in a finally block. The mint, mint-to and ATA calls first load a
 * payer keypair file and fetch the authority public key through getPublicKey, a separate native
 * round-trip that must succeed first.
 */
package com.garrorel.escrow.blockchain.signing

import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.google.protobuf.ByteString
import coral.escrow.v1.CoralEscrow.AgentConfig
import coral.escrow.v1.CoralEscrow.ClaimRequest
import coral.escrow.v1.CoralEscrow.Config
import coral.escrow.v1.CoralEscrow.CoralResponse
import coral.escrow.v1.CoralEscrow.CreateAtaRequest
import coral.escrow.v1.CoralEscrow.CreateSessionRequest
import coral.escrow.v1.CoralEscrow.Credentials
import coral.escrow.v1.CoralEscrow.DepositFundsRequest
import coral.escrow.v1.CoralEscrow.GenerateMintRequest
import coral.escrow.v1.CoralEscrow.MintToRequest
import coral.escrow.v1.CoralEscrow.RefundLeftoverRequest
import coral.escrow.v1.CoralEscrow.SignerConfig
import java.io.File
import mu.KLogger
import mu.KotlinLogging

/**
 * Secure signer service that uses Rust FFI for transaction signing.
 */
class SecureSignerService(private val ffi: CoralFFI = CoralFFI.INSTANCE) {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Get the public key for a configuration using Rust FFI.
     */
    fun getPublicKey(config: Config): String {
        val configData = config.toByteArray()
        // One-element array used as an out-parameter: the native call writes the response byte
        // length into index 0, and it is read back after the call returns.
        val outputLen = intArrayOf(0)
        
        // A null pointer means no native buffer was allocated, so the exception is thrown before
        // the try block and no free is attempted.
        val responsePtr = ffi.coral_get_pubkey_from_config(configData, configData.size, outputLen)
            ?: throw SignerException("Failed to get pubkey from config: null response")
        
        // The finally block releases the native buffer on every path out of this block, including
        // a parse failure or the thrown SignerException.
        try {
            // Copies exactly outputLen[0] bytes from offset 0 into a JVM array, so the parsed
            // response stays usable after coral_free runs.
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // Both the success flag and the signed_transaction sub-message are required, because
            // the public key is read from that sub-message's signerPubkey field.
            if (!response.success || !response.hasSignedTransaction()) {
                throw SignerException("Failed to get pubkey from config: ${response.errorMessage}")
            }
            
            // The string is taken from the already-copied response, so the free in the finally
            // block that runs after this return does not affect it.
            return response.signedTransaction.signerPubkey
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    /**
     * Create and sign a session creation transaction using Rust FFI.
     */
    fun createAndSignSession(
        config: Config,
        sessionId: Long,
        agents: List<AgentConfig>,
        mintPubkey: String
    ): TransactionResult {
        // The config is embedded in every request, so the native side receives the signer settings
        // along with the session id, agent list and mint key.
        val request = CreateSessionRequest.newBuilder()
            .setConfig(config)
            .setSessionId(sessionId)
            .addAllAgents(agents)
            .setMintPubkey(mintPubkey)
            .build()
        
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        // Same contract as getPublicKey: it takes input bytes and length, returns an owned buffer
        // pointer and writes the output length into outputLen[0].
        val responsePtr = ffi.coral_create_session(requestData, requestData.size, outputLen)
            ?: throw SignerException("Failed to create session: null response")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // Failure is reported only by exception, so a returned TransactionResult always has
            // success = true. A success flag without session info also throws, and the message
            // then carries whatever errorMessage holds.
            if (response.success && response.hasSessionInfo()) {
                return TransactionResult(
                    success = true,
                    signature = response.sessionInfo.transactionHash,
                    sessionId = sessionId
                )
            } else {
                throw SignerException("Failed to create session: ${response.errorMessage}")
            }
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    /**
     * Create and sign a deposit funds transaction using Rust FFI.
     */
    fun createAndSignDeposit(
        config: Config,
        sessionId: Long,
        amount: Long
    ): TransactionResult {
        // The amount is passed through unchanged as a Long; any range or sign check is left to the
        // native side.
        val request = DepositFundsRequest.newBuilder()
            .setConfig(config)
            .setSessionId(sessionId)
            .setAmount(amount)
            .build()
        
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        val responsePtr = ffi.coral_deposit_funds(requestData, requestData.size, outputLen)
            ?: throw SignerException("Failed to deposit funds: null response")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // The signature comes from depositInfo.transactionHash, while sessionId is echoed from
            // the argument rather than read from the response.
            if (response.success && response.hasDepositInfo()) {
                return TransactionResult(
                    success = true,
                    signature = response.depositInfo.transactionHash,
                    sessionId = sessionId
                )
            } else {
                throw SignerException("Failed to deposit funds: ${response.errorMessage}")
            }
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    /**
     * Create and sign a claim transaction using Rust FFI.
     */
    fun createAndSignClaim(
        config: Config,
        sessionId: Long,
        agentId: String,
        amount: Long
    ): TransactionResult {
        // The agent is identified by the string agentId together with the session, and the claimed
        // amount is sent as given.
        val request = ClaimRequest.newBuilder()
            .setConfig(config)
            .setSessionId(sessionId)
            .setAgentId(agentId)
            .setAmount(amount)
            .build()
        
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        val responsePtr = ffi.coral_claim(requestData, requestData.size, outputLen)
            ?: throw SignerException("Failed to claim funds: null response")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // The same success-plus-sub-message rule applies here, using claimInfo. A missing
            // claimInfo is reported as a claim failure even when success is true.
            if (response.success && response.hasClaimInfo()) {
                return TransactionResult(
                    success = true,
                    signature = response.claimInfo.transactionHash,
                    sessionId = sessionId
                )
            } else {
                throw SignerException("Failed to claim funds: ${response.errorMessage}")
            }
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    /**
     * Create and sign a refund transaction using Rust FFI.
     */
    fun createAndSignRefund(
        config: Config,
        sessionId: Long,
        mintPubkey: String
    ): TransactionResult {
        // The refund request carries the mint key so the native side can identify the token; no
        // amount is sent.
        val request = RefundLeftoverRequest.newBuilder()
            .setConfig(config)
            .setSessionId(sessionId)
            .setMintPubkey(mintPubkey)
            .build()
        
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        val responsePtr = ffi.coral_refund_leftover(requestData, requestData.size, outputLen)
            ?: throw SignerException("Failed to refund leftover: null response")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // The result is built from refundInfo.transactionHash, and the sessionId is copied
            // from the input.
            if (response.success && response.hasRefundInfo()) {
                return TransactionResult(
                    success = true,
                    signature = response.refundInfo.transactionHash,
                    sessionId = sessionId
                )
            } else {
                throw SignerException("Failed to refund leftover: ${response.errorMessage}")
            }
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    /**
     * Create and sign a new mint token.
     */
    fun createAndSignMint(config: Config): MintResult {
        // Get the keypair bytes from the signer config
        val signerConfig = config.signer
            ?: throw SignerException("No signer config provided")
        // Chooses how to find the keypair file from the signer oneof. FILE_PATH uses the path
        // directly, ENV_VAR reads the path from an environment variable, and any other case,
        // including an unset oneof, throws.
        val keypairBytes = when (signerConfig.signerTypeCase) {
            SignerConfig.SignerTypeCase.FILE_PATH -> {
                // The existence check gives a clear SignerException for a missing file. A read
                // failure after this point surfaces as the I/O exception from readText instead.
                val keypairFile = File(signerConfig.filePath)
                if (!keypairFile.exists()) {
                    throw SignerException("Keypair file not found: ${signerConfig.filePath}")
                }
                
                // Read the keypair from the JSON file
                // The file contains a JSON array of numbers
                val jsonContent = keypairFile.readText().trim().removeSurrounding("[", "]")
                // Parses a JSON array like "[1, 255]": brackets are removed, giving "1, 255",
                // which splits into "1" and " 255", and then trims and converts to bytes 0x01 and
                // 0xFF. Values above 127 wrap to negative bytes with the same bit pattern, and a
                // non-numeric or empty entry throws NumberFormatException rather than
                // SignerException.
                val numbers = jsonContent.split(",").map { it.trim().toInt().toByte() }
                ByteString.copyFrom(numbers.toByteArray())
            }
            SignerConfig.SignerTypeCase.ENV_VAR -> {
                // System.getenv returns null when the variable is unset, which is turned into a
                // SignerException here.
                val keypairPath = System.getenv(signerConfig.envVar)
                    ?: throw SignerException("Environment variable not set: ${signerConfig.envVar}")
                
                val keypairFile = File(keypairPath)
                if (!keypairFile.exists()) {
                    throw SignerException("Keypair file not found: $keypairPath")
                }
                
                val jsonContent = keypairFile.readText().trim().removeSurrounding("[", "]")
                val numbers = jsonContent.split(",").map { it.trim().toInt().toByte() }
                ByteString.copyFrom(numbers.toByteArray())
            }
            else -> throw SignerException("Invalid signer config")
        }
        
        // Create Credentials message
        val credentials = Credentials.newBuilder()
            .setPayerKeypair(keypairBytes)
            .setAuthorityPubkey(getPublicKey(config))
            .build()
        
        // Create the request with config and credentials
        val request = GenerateMintRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .build()
        
        // The credentials carry the raw keypair bytes and the authority key from getPublicKey, so
        // the config is sent to native code twice: once for the key lookup and once inside this
        // request.
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        // Generates a new mint using the payer keypair, with the same pointer and length contract
        // as the other native calls.
        val responsePtr = ffi.coral_generate_mint(requestData, requestData.size, outputLen)
            ?: throw SignerException("coral_generate_mint returned null")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // This method checks only the success flag before reading mintInfo, unlike the
            // transaction methods, which also test for the sub-message.
            if (!response.success) {
                throw SignerException("Failed to generate mint: ${response.errorMessage}")
            }
            
            val mintInfo = response.mintInfo
                ?: throw SignerException("Response missing mint info")
            
            // All four fields, including authority and decimals, are read from the native
            // response.
            return MintResult(
                mintPubkey = mintInfo.mintPubkey,
                signature = mintInfo.transactionHash,
                authority = mintInfo.mintAuthority,
                decimals = mintInfo.decimals
            )
        } finally {
            ffi.coral_free(responsePtr)
        }
    }

    /**
     * Create and sign a mint-to transaction using Rust FFI.
     */
    fun createAndSignMintTo(
        config: Config,
        mintPubkey: String,
        destinationPubkey: String,
        amount: Long
    ): MintResult {
        // Get the keypair bytes from the signer config
        val signerConfig = config.signer
            ?: throw SignerException("No signer config provided")
        // Loads the keypair exactly as createAndSignMint does: same oneof cases, same
        // JSON-array-to-byte parsing and same exceptions.
        val keypairBytes = when (signerConfig.signerTypeCase) {
            SignerConfig.SignerTypeCase.FILE_PATH -> {
                val keypairFile = File(signerConfig.filePath)
                if (!keypairFile.exists()) {
                    throw SignerException("Keypair file not found: ${signerConfig.filePath}")
                }
                
                // Read the keypair from the JSON file
                // The file contains a JSON array of numbers
                val jsonContent = keypairFile.readText().trim().removeSurrounding("[", "]")
                val numbers = jsonContent.split(",").map { it.trim().toInt().toByte() }
                ByteString.copyFrom(numbers.toByteArray())
            }
            SignerConfig.SignerTypeCase.ENV_VAR -> {
                val keypairPath = System.getenv(signerConfig.envVar)
                    ?: throw SignerException("Environment variable not set: ${signerConfig.envVar}")
                
                val keypairFile = File(keypairPath)
                if (!keypairFile.exists()) {
                    throw SignerException("Keypair file not found: $keypairPath")
                }
                
                val jsonContent = keypairFile.readText().trim().removeSurrounding("[", "]")
                val numbers = jsonContent.split(",").map { it.trim().toInt().toByte() }
                ByteString.copyFrom(numbers.toByteArray())
            }
            else -> throw SignerException("Invalid signer config")
        }
        
        // Create Credentials message
        val credentials = Credentials.newBuilder()
            .setPayerKeypair(keypairBytes)
            .setAuthorityPubkey(getPublicKey(config))
            .build()
        
        // Create the request with config and credentials
        val request = MintToRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setMintPubkey(mintPubkey)
            .setDestinationPubkey(destinationPubkey)
            .setAmount(amount)
            .build()
        
        // The serialized MintToRequest includes the credentials, mint, destination and amount; the
        // destination is a public key string passed through unchanged.
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        // Mints an amount of an existing mint to the destination. A null pointer is reported as a
        // mint failure before any free is attempted.
        val responsePtr = ffi.coral_mint_to(requestData, requestData.size, outputLen)
            ?: throw SignerException("Failed to mint tokens: null response")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // The result reuses MintResult. Authority comes from one more getPublicKey call, a
            // third native round-trip in this method, and decimals is set to 9 rather than read
            // from the response.
            if (response.success && response.hasMintInfo()) {
                // For mint_to, a MintResult is returned even though this is
                // the result of a mint_to operation
                return MintResult(
                    mintPubkey = response.mintInfo.mintPubkey,
                    signature = response.mintInfo.transactionHash,
                    authority = getPublicKey(config),  // The authority is the signer
                    decimals = 9  // Fixed at 9 decimals
                )
            } else {
                throw SignerException("Failed to mint tokens: ${response.errorMessage}")
            }
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    /**
     * Create and sign an Associated Token Account (ATA) creation transaction using Rust FFI.
     */
    fun createAndSignATA(
        config: Config,
        mintPubkey: String,
        ownerPubkey: String
    ): AtaResult {
        // Get the keypair bytes from the signer config
        val signerConfig = config.signer
            ?: throw SignerException("No signer config provided")
        // Loads the keypair with the same file-path or environment-variable logic as the two mint
        // methods; each copy must be changed together to keep the behaviour the same.
        val keypairBytes = when (signerConfig.signerTypeCase) {
            SignerConfig.SignerTypeCase.FILE_PATH -> {
                val keypairFile = File(signerConfig.filePath)
                if (!keypairFile.exists()) {
                    throw SignerException("Keypair file not found: ${signerConfig.filePath}")
                }
                
                // Read the keypair from the JSON file
                // The file contains a JSON array of numbers
                val jsonContent = keypairFile.readText().trim().removeSurrounding("[", "]")
                val numbers = jsonContent.split(",").map { it.trim().toInt().toByte() }
                ByteString.copyFrom(numbers.toByteArray())
            }
            SignerConfig.SignerTypeCase.ENV_VAR -> {
                val keypairPath = System.getenv(signerConfig.envVar)
                    ?: throw SignerException("Environment variable not set: ${signerConfig.envVar}")
                
                val keypairFile = File(keypairPath)
                if (!keypairFile.exists()) {
                    throw SignerException("Keypair file not found: $keypairPath")
                }
                
                val jsonContent = keypairFile.readText().trim().removeSurrounding("[", "]")
                val numbers = jsonContent.split(",").map { it.trim().toInt().toByte() }
                ByteString.copyFrom(numbers.toByteArray())
            }
            else -> throw SignerException("Invalid signer config")
        }
        
        // Create Credentials message
        val credentials = Credentials.newBuilder()
            .setPayerKeypair(keypairBytes)
            .setAuthorityPubkey(getPublicKey(config))
            .build()
        
        // Create the request with config and credentials
        val request = CreateAtaRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setMintPubkey(mintPubkey)
            .setOwnerPubkey(ownerPubkey)
            .build()
        
        // The request names the mint and the owner whose associated token account is being
        // created, plus the payer credentials.
        val requestData = request.toByteArray()
        val outputLen = intArrayOf(0)
        
        // The same owned-buffer contract applies: outputLen[0] gives the length and coral_free
        // releases the buffer.
        val responsePtr = ffi.coral_create_ata(requestData, requestData.size, outputLen)
            ?: throw SignerException("Failed to create ATA: null response")
        
        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseBytes)
            
            // The ATA address and the transaction hash both come from ataInfo. A response without
            // ataInfo throws even when success is true.
            if (response.success && response.hasAtaInfo()) {
                return AtaResult(
                    ataAddress = response.ataInfo.ataPubkey,
                    signature = response.ataInfo.transactionHash
                )
            } else {
                throw SignerException("Failed to create ATA: ${response.errorMessage}")
            }
        } finally {
            ffi.coral_free(responsePtr)
        }
    }
    
    companion object {
        /**
         * Builds an instance bound to the default CoralFFI.INSTANCE; tests or callers can pass a
         * different ffi through the constructor instead.
         */
        fun create(): SecureSignerService = SecureSignerService()
    }
}
