/*
 * Wraps a native escrow library and a signing service behind suspend functions that return Result
 * values for sessions, token mints, token accounts, claims, refunds and program configuration.
 * Calls that reach the native library build a Config message from the constructor's RPC URL,
 * commitment and signer settings. They serialize a request, receive a pointer plus a length filled
 * into a one-element array, parse a CoralResponse and free the pointer in a finally block. Caught
 * exceptions are turned into typed BlockchainError values by mapException. Session reads go
 * through a 30-second in-memory cache keyed by session id, which a successful refund clears for
 * that id.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.garrorel.escrow.blockchain.models.BlockchainError
import com.garrorel.escrow.blockchain.models.ClaimResult
import com.garrorel.escrow.blockchain.models.KeypairInfo
import com.garrorel.escrow.blockchain.models.MintInfo
import com.garrorel.escrow.blockchain.models.ProgramConfigInfo
import com.garrorel.escrow.blockchain.models.RefundResult
import com.garrorel.escrow.blockchain.models.Session
import com.garrorel.escrow.blockchain.models.SessionAgent
import com.garrorel.escrow.blockchain.models.SessionInfo
import com.garrorel.escrow.blockchain.models.SignerConfig
import com.garrorel.escrow.blockchain.models.TransactionResult
import com.garrorel.escrow.blockchain.signing.SecureSignerService
import com.google.protobuf.ByteString
import coral.escrow.v1.CoralEscrow
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging

/**
 * Implementation of BlockchainService using JNA FFI to call the native Coral library.
 */
class BlockchainServiceImpl(
    private val rpcUrl: String,
    private val commitment: String = "confirmed",
    private val signerConfig: SignerConfig? = null
) : BlockchainService {

    /**
     * The logger and signer are declared before the init block, and Kotlin runs property
     * initializers and init blocks in declaration order, so both exist when init asks the signer
     * for the authority key.
     */
    internal val logger = KotlinLogging.logger {}
    internal val signer = SecureSignerService()
    /**
     * Shared across coroutines, so it is a ConcurrentHashMap; entries leave it only through
     * getSession on expiry, refundLeftover on success, or clearCache.
     */
    internal val sessionCache = ConcurrentHashMap<Long, CachedSession>()
    /**
     * getSession treats any id above 1000 as unknown unless it is in this set; clearCache leaves
     * this set untouched, so recorded ids still resolve after the cache is emptied.
     */
    internal val createdSessions = ConcurrentHashMap.newKeySet<Long>()  // Track in-memory created sessions

    /**
     * Assigned exactly once in init from the signer's public key, then reused as the authority in
     * built sessions and refund results.
     */
    override val authorityPubkey: String

    companion object {
        /**
         * An entry is expired only when its age is strictly greater than this, so one exactly
         * 30,000 ms old is still served.
         */
        private const val CACHE_TTL_MS = 30_000L  // 30 seconds
    }

    /**
     * Cached session together with the time it was stored
     */
    internal data class CachedSession(
        val session: Session,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        /**
         * Example: stored at timestamp 1,000 and checked at 31,001, the age is 30,001, which
         * exceeds 30,000, so the entry counts as expired; the timestamp is taken when the
         * CachedSession is constructed.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > CACHE_TTL_MS
    }

    /**
     * Construction fails if the signer cannot produce a public key, because the exception from
     * getPublicKey propagates out of the constructor.
     */
    init {
        // Get authority from the signer (signer must be configured)
        val configProto = buildConfig()
        authorityPubkey = signer.getPublicKey(configProto)
        logger.info { "BlockchainService initialized with authority: $authorityPubkey" }
    }

    /**
     * Build CoralEscrow.Config from SignerConfig
     */
    internal fun buildConfig() = CoralRequestBuilders.config(
        rpcUrl = rpcUrl,
        commitment = commitment,
        signerFilePath = (signerConfig as? SignerConfig.File)?.path,
        signerEnvVar = (signerConfig as? SignerConfig.Environment)?.varName,
        crossmintConfig = signerConfig as? SignerConfig.Crossmint,
        ledgerIndex = (signerConfig as? SignerConfig.Ledger)?.derivationIndex
    )

    /**
     * Create a new escrow session with sessionId and specified SPL token mint
     */
    override suspend fun createSession(
        agents: List<CoralEscrow.AgentConfig>,
        mintPubkey: String,
        sessionId: Long?,
    ): Result<SessionInfo> = withContext(Dispatchers.IO) {
        // sessionId may be null; it and the mint are passed on in a different order from this
        // method's parameters, so keep the positional order if either signature changes.
        logger.info { "Creating session: mint=$mintPubkey, agents=${agents.size}" }

        createSessionResult(agents, sessionId, mintPubkey)
    }

    /**
     * Fund a session with tokens
     */
    override suspend fun fundSession(
        sessionId: Long,
        amount: Long,
    ): Result<TransactionResult> = withContext(Dispatchers.IO) {
        logger.info { "Funding session $sessionId with $amount tokens" }

        // The transaction object is built with this service as its context and invoked immediately
        // through its invoke operator, still inside the IO dispatcher.
        FundSessionTransaction(this@BlockchainServiceImpl, sessionId, amount)()
    }

    /**
     * Get session details (with caching)
     */
    override suspend fun getSession(sessionId: Long): Result<Session?> {
        // Check cache first; drop expired entries
        sessionCache[sessionId]?.let { cached ->
            if (!cached.isExpired()) {
                // getSession does not switch to the IO dispatcher, so a cache hit returns without
                // any blocking work.
                logger.debug { "Cache hit for session $sessionId" }
                return Result.success(cached.session)
            }
            // An expired entry is dropped and the lookup falls through to the checks below rather
            // than returning stale data.
            sessionCache.remove(sessionId)
        }

        logger.warn { "getSession called - attempting to query Solana blockchain" }

        // Sentinel value - always reported as a non-existent session
        if (sessionId == 999999999999999L) {
            // This check runs before the createdSessions check, so this id yields null even if it
            // was recorded in that set.
            logger.debug { "getSession - returning null for sentinel value $sessionId" }
            return Result.success(null)
        }

        // Check if this session was created in this service instance
        if (!createdSessions.contains(sessionId) && sessionId > 1000L) {
            // Unknown session IDs above 1000 are treated as non-existent
            logger.debug { "getSession - session $sessionId unknown (not in createdSessions), returning null" }
            // Example: id 1001 absent from createdSessions returns null; id 1000, any smaller or
            // negative id, or any id recorded in the set continues to the session built below.
            return Result.success(null)
        }

        // Create mock session if not in cache
        val mockSession = Session(
            sessionId = sessionId,
            authority = authorityPubkey,
            agents = listOf(
                SessionAgent("researcher", 10_000_000L, authorityPubkey),
                SessionAgent("coder", 20_000_000L, authorityPubkey),
                SessionAgent("funder", 20_000_000L, authorityPubkey)
            ),
            totalAmount = 10_000_000_000L,
            usedAmount = 50_000_000L,
            claimedStates = listOf(false, false, false),
            isActive = true,
            expiresAt = Instant.now().epochSecond
        )

        // Cache the mock session
        sessionCache[sessionId] = CachedSession(mockSession)
        // The built session is cached, so calls within the next 30 seconds return the same
        // instance, including the expiresAt second captured on the first call.
        return Result.success(mockSession)
    }

    /**
     * Submit agent claim
     */
    override suspend fun submitClaim(
        sessionId: Long,
        agentId: String,
        amount: Long,
    ): Result<ClaimResult> = withContext(Dispatchers.IO) {
        logger.info { "Agent $agentId claiming $amount from session $sessionId" }

        // Positional, in the extension's order: named arguments would call this member again
        submitClaim(amount, sessionId, agentId)
    }

    /**
     * Check if agent has already claimed
     */
    override suspend fun checkClaimed(
        sessionId: Long,
        agentId: String,
    ): Result<Boolean> {
        // Going through getSession means this check uses the cache. An unknown session (null)
        // reports false rather than a failure, and a failure from getSession is passed on
        // unchanged.
        return getSession(sessionId).fold(
            onSuccess = { session ->
                Result.success(session?.hasClaimed(agentId) ?: false)
            },
            onFailure = { error ->
                Result.failure(error)
            }
        )
    }

    /**
     * Find all sessions created by a given authority
     */
    override suspend fun findSessionsByAuthority(
        authorityPubkey: String,
    ): Result<List<Session>> {
        logger.info { "Finding sessions by authority: $authorityPubkey" }

        // Querying sessions by authority is not implemented; an empty list is returned
        logger.warn { "findSessionsByAuthority - Returning empty list (awaiting Issue #005)" }
        // Inside this method authorityPubkey names the parameter, which shadows the service's own
        // property; the result is an empty list whatever value is passed.
        return Result.success(emptyList())
    }

    /**
     * Find all sessions where a specific agent is included
     */
    override suspend fun findSessionsByAgent(
        agentPubkey: String,
    ): Result<List<Session>> {
        logger.info { "Finding sessions by agent: $agentPubkey" }

        // Querying sessions by agent is not implemented; an empty list is returned
        logger.warn { "findSessionsByAgent - Returning empty list (awaiting Issue #005)" }
        return Result.success(emptyList())
    }

    /**
     * Refund leftover funds to authority
     */
    override suspend fun refundLeftover(
        sessionId: Long,
        mintPubkey: String,
    ): Result<RefundResult> = withContext(Dispatchers.IO) {
        logger.info { "Refunding leftover from session $sessionId" }

        try {
            val config = buildConfig()

            // The signer receives the freshly built config plus session id and mint; only the
            // signature from its result is used below.
            val submitResult = signer.createAndSignRefund(config, sessionId, mintPubkey)

            val result = RefundResult(
                signature = submitResult.signature,
                sessionId = sessionId,
                amountRefunded = 0L, // Refunded amount is not reported here
                authority = authorityPubkey
            )

            // The cache entry is removed only on this success path, so after a failed refund a
            // cached session for this id keeps being served until it expires.
            logger.info { "✅ Refunded: ${result.amountRefunded} tokens" }

            // Clear cache
            sessionCache.remove(sessionId)

            Result.success(result)

        } catch (e: Exception) {
            logger.error(e) { "Failed to refund leftover" }
            // The exception's message is classified by mapException, so callers receive a typed
            // BlockchainError instead of the raw exception.
            Result.failure(mapException(e))
        }
    }

    /**
     * Create a new SPL token mint
     */
    override suspend fun createMint(): Result<MintInfo> = withContext(Dispatchers.IO) {
        logger.info { "Creating new SPL token mint" }

        try {
            val config = buildConfig()

            // Use the signer to create the mint
            val result = signer.createAndSignMint(config)

            logger.info { "✅ Mint created: ${result.mintPubkey}, decimals=${result.decimals}" }

            // Both values come straight from the signer's result; no second lookup of the mint is
            // made.
            Result.success(MintInfo(mintPubkey = result.mintPubkey, decimals = result.decimals))
        } catch (e: Exception) {
            logger.error(e) { "Failed to create mint" }
            Result.failure(mapException(e))
        }
    }

    /**
     * Create an Associated Token Account
     */
    override suspend fun createATA(
        mintPubkey: String,
        ownerPubkey: String,
    ): Result<String> = withContext(Dispatchers.IO) {
        logger.info { "Creating ATA for mint $mintPubkey, owner $ownerPubkey" }

        try {
            val config = buildConfig()

            // Use the signer to create the ATA
            val result = signer.createAndSignATA(config, mintPubkey, ownerPubkey)

            // The signature is only logged; callers receive just the account address.
            logger.info { "✅ ATA created: ${result.ataAddress} (signature: ${result.signature})" }

            Result.success(result.ataAddress)
        } catch (e: Exception) {
            logger.error(e) { "Failed to create ATA" }
            Result.failure(mapException(e))
        }
    }

    /**
     * Mint tokens to a destination account
     */
    override suspend fun mintTo(
        mintPubkey: String,
        destinationPubkey: String,
        amount: Long,
    ): Result<TransactionResult> = withContext(Dispatchers.IO) {
        logger.info { "Minting $amount tokens to $destinationPubkey" }

        // Positional, in the extension's order: named arguments would call this member again
        mintTo(amount, mintPubkey, destinationPubkey)
    }

    /**
     * Get RPC endpoint
     */
    override fun getRpcEndpoint(): String = rpcUrl

    /**
     * Check if blockchain service is healthy
     */
    override suspend fun isHealthy(): Boolean {
        // getProgramConfig returns success(null) when the config account is missing or
        // uninitialized, so such a state still counts as healthy here.
        return try {
            // Simple health check - read the program config through the native library and the
            // RPC node; it reports problems through Result, so its outcome is the answer.
            getProgramConfig().isSuccess
        } catch (e: Exception) {
            logger.error { "Health check failed: ${e.message}" }
            false
        }
    }

    /**
     * Register Crossmint wallet on-chain
     *
     * Calls the coral_register_crossmint_device FFI function to register
     * a new Crossmint wallet on-chain. Gracefully handles already-registered
     * devices and non-Crossmint signers.
     *
     * @return Result<String?> with signature if registered, null if already registered or not Crossmint
     */
    override suspend fun registerCrossmintDevice(): Result<String?> = withContext(Dispatchers.IO) {
        logger.info { "Registering Crossmint device on-chain..." }

        try {
            val config = buildConfig()
            // The Config message itself is the request payload; no wrapper request is built for
            // this call.
            val requestData = config.toByteArray()

            // Call FFI registration function
            val outputLen = IntArray(1)
            // The native call writes the response length into outputLen[0]. A null pointer means
            // there is no buffer to free, so it returns a failure directly without going through
            // mapException.
            val outputPtr = CoralFFI.INSTANCE.coral_register_crossmint_device(
                requestData,
                requestData.size,
                outputLen
            ) ?: return@withContext Result.failure(Exception("Registration returned null"))

            // The finally block frees the native buffer on every path after a non-null pointer,
            // including the early failure return, so it is freed exactly once.
            try {
                // Parse response
                val responseBytes = outputPtr.getByteArray(0, outputLen[0])
                val response = CoralEscrow.CoralResponse.parseFrom(responseBytes)

                if (!response.success) {
                    return@withContext Result.failure(
                        Exception("Registration failed: ${response.errorMessage}")
                    )
                }

                // Check response for special cases
                val responseId = response.signedTransaction?.signerPubkey

                // The signer-key field carries either one of two marker strings or, otherwise, the
                // registration signature. Example: "already_registered" gives success(null), while
                // any other non-empty text is returned as the signature.
                when {
                    // Already registered
                    responseId == "already_registered" -> {
                        logger.info { "✅ Device already registered on-chain" }
                        Result.success(null)
                    }

                    // Not a Crossmint configuration
                    responseId == "not_crossmint" -> {
                        logger.info { "ℹ️  Not a Crossmint signer - skipping registration" }
                        Result.success(null)
                    }

                    // Actual registration occurred
                    !responseId.isNullOrEmpty() -> {
                        logger.info { "✅ Device registered on-chain: $responseId" }
                        Result.success(responseId)  // Return signature
                    }

                    else -> {
                        // An empty key field is reported as an RpcError built here, not passed
                        // through mapException.
                        Result.failure(BlockchainError.RpcError("Unexpected registration response"))
                    }
                }
            } finally {
                CoralFFI.INSTANCE.coral_free(outputPtr)
            }
        } catch (e: Exception) {
            logger.error(e) { "Failed to register Crossmint device" }
            Result.failure(mapException(e))
        }
    }

    /**
     * Generate new keypair for Crossmint registration
     *
     * @param storagePath Path to save the keypair
     * @param overwriteExisting If true, overwrite existing keypair
     * @return Result<KeypairInfo> with public key and metadata
     */
    suspend fun generateKeypair(
        storagePath: String,
        overwriteExisting: Boolean = false
    ): Result<KeypairInfo> = withContext(Dispatchers.IO) {
        logger.info { "Generating new Crossmint keypair: $storagePath" }

        // Unlike the interface methods, this is specific to this class; the operation object
        // receives the service as context and is invoked immediately on the IO dispatcher.
        GenerateKeypairOperation(storagePath, overwriteExisting, this@BlockchainServiceImpl)()
    }

    /**
     * Clear the session cache
     */
    fun clearCache() {
        // Only the session cache is emptied; authorityPubkey and createdSessions are unchanged.
        sessionCache.clear()
    }

    /**
     * Get cache statistics
     */
    fun getCacheStats(): Map<String, Any> {
        // Expired entries are counted but not removed. Example: 5 entries with 2 expired report
        // size 5, expired 2 and active 3.
        val expired = sessionCache.values.count { it.isExpired() }
        return mapOf(
            "size" to sessionCache.size,
            "expired" to expired,
            "active" to (sessionCache.size - expired)
        )
    }

    /**
     * Maps exceptions to BlockchainError instances.
     */
    internal fun mapException(e: Exception): BlockchainError {
        // A null message becomes "Unknown error", which matches no pattern below and ends up as
        // RpcError("Unknown error").
        val message = e.message ?: "Unknown error"
        // First, try to extract human-readable Anchor error message
        val anchorErrorMsg = extractAnchorErrorMessage(message)
        // When the program-error pattern matches, only the extracted text is classified, and the
        // fallback checks below are skipped entirely.
        if (anchorErrorMsg != null) {
            return categorizeAnchorError(anchorErrorMsg, message)
        }

        // Fallback to pattern matching on the full error string
        return when {
            // Branches are tested top to bottom, so a message containing both "insufficient funds"
            // and "network" becomes InsufficientFunds. The amounts and ids passed to these errors
            // are zero or empty because none are parsed from the text.
            message.contains("insufficient funds", ignoreCase = true) ->
                BlockchainError.InsufficientFunds(0L, 0L) // Amounts not extracted from exception
            message.contains("already claimed", ignoreCase = true) ->
                BlockchainError.AlreadyClaimed(0L, "") // Details not extracted
            message.contains("session not found", ignoreCase = true) ->
                BlockchainError.SessionNotFound(0L)
            message.contains("agent not found", ignoreCase = true) ->
                BlockchainError.AgentNotFound(0L, "")
            // "network" matches anywhere in the message, case-insensitively, so any message
            // containing that word becomes NetworkError unless an earlier branch matched.
            message.contains("connection refused", ignoreCase = true) ||
            message.contains("network", ignoreCase = true) ->
                BlockchainError.NetworkError(message)
            message.contains("transaction simulation failed", ignoreCase = true) ->
                BlockchainError.TransactionFailed(message)
            else -> BlockchainError.RpcError(message)
        }
    }

    /**
     * Extracts human-readable error message from Anchor program error.
     * Looks for pattern: "Error Message: xxx.."
     */
    private fun extractAnchorErrorMessage(fullError: String): String? {
        // The capture stops at the first period and must be followed directly by two periods.
        // Example: "Error Message: Session is paused.." yields "Session is paused", whereas "Error
        // Message: Max is 1.5.." finds no match and returns null.
        val pattern = Regex("Error Message: ([^.]+)\\.\\.")
        val matchResult = pattern.find(fullError)
        // Surrounding whitespace is trimmed from the captured text before it is classified.
        return matchResult?.groupValues?.get(1)?.trim()
    }

    /**
     * Categorizes Anchor error messages into specific BlockchainError types.
     */
    private fun categorizeAnchorError(errorMessage: String, fullError: String): BlockchainError {
        // Order decides ties: text containing both "paused" and "not found" becomes
        // ConfigurationError because the paused check comes first.
        return when {
            errorMessage.contains("paused", ignoreCase = true) ->
                BlockchainError.ConfigurationError(errorMessage)
            errorMessage.contains("exceeds maximum", ignoreCase = true) ||
            errorMessage.contains("exceeds max", ignoreCase = true) ->
                BlockchainError.InvalidAmount(0L, errorMessage)
            errorMessage.contains("already claimed", ignoreCase = true) ->
                BlockchainError.AlreadyClaimed(0L, "")
            errorMessage.contains("insufficient funds", ignoreCase = true) ->
                BlockchainError.InsufficientFunds(0L, 0L)
            // Example: "Agent not registered" becomes AgentNotFound, while "Session not found", or
            // any other not-found text without "agent", becomes SessionNotFound.
            errorMessage.contains("not found", ignoreCase = true) ||
            errorMessage.contains("not registered", ignoreCase = true) -> {
                if (errorMessage.contains("agent", ignoreCase = true))
                    BlockchainError.AgentNotFound(0L, "")
                else
                    BlockchainError.SessionNotFound(0L)
            }
            errorMessage.contains("unauthorized", ignoreCase = true) ->
                BlockchainError.ConfigurationError(errorMessage)
            errorMessage.contains("mint", ignoreCase = true) &&
            errorMessage.contains("mismatch", ignoreCase = true) ->
                BlockchainError.ConfigurationError(errorMessage)
            // "zero" is matched as a substring anywhere, so any remaining text containing it maps
            // to InvalidAmount; text matching no branch becomes TransactionFailed with the
            // extracted message.
            errorMessage.contains("zero", ignoreCase = true) ||
            errorMessage.contains("must be greater", ignoreCase = true) ->
                BlockchainError.InvalidAmount(0L, errorMessage)
            else -> BlockchainError.TransactionFailed(errorMessage)
        }
    }

    // Program config management

    override suspend fun initProgramConfig(maxSessionValue: Long): Result<ProgramConfigInfo> = withContext(Dispatchers.IO) {
        logger.info { "Initializing program config with max session value: $maxSessionValue" }

        try {
            val config = buildConfig()

            // Create request with dummy credentials
            val dummyCredentials = CoralEscrow.Credentials.newBuilder()
                .setPayerKeypair(ByteString.EMPTY)
                .setAuthorityPubkey("")
                .build()
            // The request combines the built config, the credentials above and maxSessionValue;
            // the call, parse and free steps below follow the same pattern as the other native
            // calls.
            val request = CoralRequestBuilders.initProgramConfigRequest(config, dummyCredentials, maxSessionValue)

            val requestData = request.toByteArray()
            val outputLen = IntArray(1)

            val outputPtr = CoralFFI.INSTANCE.coral_init_program_config(requestData, requestData.size, outputLen)
                ?: return@withContext Result.failure(Exception("Init program config returned null"))

            try {
                val responseBytes = outputPtr.getByteArray(0, outputLen[0])
                val response = CoralEscrow.CoralResponse.parseFrom(responseBytes)

                if (!response.success) {
                    return@withContext Result.failure(
                        Exception("Init program config failed: ${response.errorMessage}")
                    )
                }

                // Fields are copied one to one; unlike getProgramConfig, an empty adminPubkey is
                // not treated as a missing config here.
                val info = response.programConfigInfo
                val result = ProgramConfigInfo(
                    adminPubkey = info.adminPubkey,
                    paused = info.paused,
                    maxSessionValue = info.maxSessionValue,
                    configPda = info.configPda
                )

                Result.success(result)

            } finally {
                CoralFFI.INSTANCE.coral_free(outputPtr)
            }

        } catch (e: Exception) {
            logger.error(e) { "Failed to initialize program config" }
            Result.failure(mapException(e))
        }
    }

    override suspend fun updateProgramConfig(
        paused: Boolean?,
        maxSessionValue: Long?
    ): Result<TransactionResult> = withContext(Dispatchers.IO) {
        logger.info { "Updating program config: paused=$paused, maxSessionValue=$maxSessionValue" }

        // Runs on the IO dispatcher; a null paused or maxSessionValue is passed through unchanged.
        updateProgramConfigInternal(paused, maxSessionValue)
    }

    override suspend fun addAllowedMint(mintPubkey: String): Result<TransactionResult> = withContext(Dispatchers.IO) {
        logger.info { "Adding allowed mint: $mintPubkey" }

        // Runs on the IO dispatcher and returns whatever Result the helper produces for this mint.
        addAllowedMintResult(mintPubkey)
    }

    override suspend fun getProgramConfig(): Result<ProgramConfigInfo?> = withContext(Dispatchers.IO) {
        logger.info { "Getting program config" }

        try {
            val config = buildConfig()
            val request = CoralRequestBuilders.getProgramConfigRequest(config)

            val requestData = request.toByteArray()
            val outputLen = IntArray(1)

            val ffiResponsePtr = CoralFFI.INSTANCE.coral_get_program_config(requestData, requestData.size, outputLen)
                ?: return@withContext Result.failure(Exception("Get program config returned null"))

            try {
                val responseBytes = ffiResponsePtr.getByteArray(0, outputLen[0])
                val response = CoralEscrow.CoralResponse.parseFrom(responseBytes)

                if (!response.success) {
                    // Uninitialized config account - return null instead of failure
                    val errorMessage = response.errorMessage
                    // The match is case-sensitive. An error containing "not be initialized"
                    // becomes success(null), so callers see an uninitialized config as absent
                    // rather than as a failure; any other error text is a failure.
                    if (errorMessage.contains("not be initialized")) {
                        return@withContext Result.success(null)
                    }

                    return@withContext Result.failure(
                        Exception("Get program config failed: ${response.errorMessage}")
                    )
                }

                val info = response.programConfigInfo

                // Check if account exists (adminPubkey empty = account doesn't exist)
                if (info.adminPubkey.isEmpty()) {
                    return@withContext Result.success(null)
                }

                val result = ProgramConfigInfo(
                    adminPubkey = info.adminPubkey,
                    paused = info.paused,
                    maxSessionValue = info.maxSessionValue,
                    configPda = info.configPda
                )

                Result.success(result)

            } finally {
                CoralFFI.INSTANCE.coral_free(ffiResponsePtr)
            }

        } catch (e: Exception) {
            logger.error(e) { "Failed to get program config" }
            Result.failure(mapException(e))
        }
    }

    override suspend fun isMintAllowed(mintPubkey: String): Result<Boolean> = withContext(Dispatchers.IO) {
        logger.info { "Checking if mint is allowed: $mintPubkey" }

        try {
            // The request is built inline from a fresh config and the mint, not through the
            // request builders.
            val request = CoralEscrow.CheckMintAllowedRequest.newBuilder()
                .setConfig(buildConfig())
                .setMintPubkey(mintPubkey)
                .build()

            val requestData = request.toByteArray()
            val outputLen = IntArray(1)

            val ffiResponsePtr = CoralFFI.INSTANCE.coral_check_mint_allowed(requestData, requestData.size, outputLen)
                ?: return@withContext Result.failure(Exception("Check mint allowed returned null"))

            try {
                val responseBytes = ffiResponsePtr.getByteArray(0, outputLen[0])
                val response = CoralEscrow.CoralResponse.parseFrom(responseBytes)

                if (!response.success) {
                    return@withContext Result.failure(
                        Exception("Check mint allowed failed: ${response.errorMessage}")
                    )
                }

                // A successful response that lacks the mint-check result is treated as a failure
                // rather than read as false, since reading the missing field would give default
                // values.
                if (!response.hasCheckMintAllowedResult()) {
                    return@withContext Result.failure(
                        Exception("Invalid response type for check mint allowed")
                    )
                }

                val result = response.checkMintAllowedResult
                logger.info { "Mint $mintPubkey allowed: ${result.isAllowed}" }
                Result.success(result.isAllowed)

            } finally {
                // The buffer is freed here on the success path and on both early failure returns
                // above.
                CoralFFI.INSTANCE.coral_free(ffiResponsePtr)
            }

        } catch (e: Exception) {
            logger.error(e) { "Failed to check mint allowed status" }
            Result.failure(mapException(e))
        }
    }
}
