/*
 * Builds the protobuf messages that are handed to the native Coral escrow library. config turns
 * one of several signer choices into a Config message. credentials and agent build the shared
 * pieces, and each request builder copies a Config, usually a Credentials, and its operation's own
 * fields into a single message. The last few helpers build Kotlin-side SignerConfig values and a
 * key-file path rather than protobufs. The object holds no state, so its methods can be called in
 * any order.
 */
package com.garrorel.escrow.blockchain.builders

import com.garrorel.escrow.blockchain.models.SignerConfig
import com.google.protobuf.ByteString

import coral.escrow.v1.CoralEscrow
import coral.escrow.v1.CoralEscrow.AddAllowedMintRequest
import coral.escrow.v1.CoralEscrow.AgentConfig
import coral.escrow.v1.CoralEscrow.ClaimRequest
import coral.escrow.v1.CoralEscrow.Config
import coral.escrow.v1.CoralEscrow.CreateAtaRequest
import coral.escrow.v1.CoralEscrow.CreateSessionRequest
import coral.escrow.v1.CoralEscrow.Credentials
import coral.escrow.v1.CoralEscrow.DepositFundsRequest
import coral.escrow.v1.CoralEscrow.GenerateMintRequest
import coral.escrow.v1.CoralEscrow.GetProgramConfigRequest
import coral.escrow.v1.CoralEscrow.InitProgramConfigRequest
import coral.escrow.v1.CoralEscrow.MintToRequest
import coral.escrow.v1.CoralEscrow.RefundLeftoverRequest
import coral.escrow.v1.CoralEscrow.UpdateProgramConfigRequest

/**
 * Request builders for FFI protobuf messages
 */
object CoralRequestBuilders {

    /**
     * Build a Config proto
     */
    fun config(
        rpcUrl: String,
        commitment: String = "confirmed",
        signerFilePath: String? = null,
        signerEnvVar: String? = null,
        crossmintConfig: SignerConfig.Crossmint? = null,
        ledgerIndex: Int? = null
    ): Config {
        // commitment defaults to "confirmed" when the caller omits it.
        val builder = Config.newBuilder()
            .setRpcUrl(rpcUrl)
            .setCommitment(commitment)

        // The first non-null signer source wins, checked in the order file path, env var,
        // Crossmint, Ledger, and the rest are ignored. For example, passing both signerFilePath
        // and ledgerIndex = 3 sets only the file-path signer. If all four are null, the signer
        // field is left unset.
        when {
            signerFilePath != null -> {
                // CoralEscrow.SignerConfig is the protobuf type, not the imported
                // models.SignerConfig, and assigning builder.signer calls the generated setter.
                builder.signer = CoralEscrow.SignerConfig.newBuilder().apply {
                    filePath = signerFilePath
                }.build()
            }
            signerEnvVar != null -> {
                builder.signer = CoralEscrow.SignerConfig.newBuilder().apply {
                    envVar = signerEnvVar
                }.build()
            }
            crossmintConfig != null -> {
                builder.signer = CoralEscrow.SignerConfig.newBuilder().apply {
                    // Optional Crossmint fields are set only when non-null, because generated
                    // protobuf setters throw NullPointerException on null. The remaining fields
                    // are copied directly.
                    crossmint = CoralEscrow.CrossmintSignerConfig.newBuilder().apply {
                        apiKey = crossmintConfig.apiKey
                        walletLocator = crossmintConfig.walletLocator
                        walletAddress = crossmintConfig.walletAddress
                        adminSignerLocator = crossmintConfig.adminSignerLocator
                        crossmintConfig.deviceKeypairPath?.let { deviceKeypairPath = it }
                        crossmintConfig.deviceSignerLocator?.let { deviceSignerLocator = it }
                        // deviceRegistered and testMode are always copied, including when they are
                        // false.
                        deviceRegistered = crossmintConfig.deviceRegistered
                        testMode = crossmintConfig.testMode
                        crossmintConfig.adminKeypairPath?.let { adminKeypairPath = it }
                    }.build()
                }.build()
            }
            ledgerIndex != null -> {
                builder.signer = CoralEscrow.SignerConfig.newBuilder().apply {
                    ledger = CoralEscrow.LedgerConfig.newBuilder().apply {
                        // The Ledger signer carries only the derivation index given by
                        // ledgerIndex.
                        derivationIndex = ledgerIndex
                    }.build()
                }.build()
            }
        }

        return builder.build()
    }

    /**
     * Build Credentials proto from keypair and pubkey
     */
    fun credentials(payerKeypair: ByteArray, authorityPubkey: String): Credentials {
        // ByteString.copyFrom copies the array, so later changes to payerKeypair do not alter the
        // built message.
        return Credentials.newBuilder()
            .setPayerKeypair(ByteString.copyFrom(payerKeypair))
            .setAuthorityPubkey(authorityPubkey)
            .build()
    }

    /**
     * Build AgentConfig proto
     */
    fun agent(id: String, cap: Long, developer: String): AgentConfig {
        // cap is stored unchanged; this builder does no range checks.
        return AgentConfig.newBuilder()
            .setId(id)
            .setCap(cap)
            .setDeveloper(developer)
            .build()
    }

    /**
     * Build CreateSessionRequest proto
     */
    fun createSessionRequest(
        config: Config,
        credentials: Credentials,
        sessionId: Long,
        agents: List<AgentConfig>,
        mintPubkey: String
    ): CreateSessionRequest {
        // addAllAgents keeps the list order; an empty list produces a request with no agents.
        return CreateSessionRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setSessionId(sessionId)
            .addAllAgents(agents)
            .setMintPubkey(mintPubkey)
            .build()
    }

    /**
     * Build DepositFundsRequest proto
     */
    fun depositFundsRequest(
        config: Config,
        credentials: Credentials,
        sessionId: Long,
        amount: Long
    ): DepositFundsRequest {
        // amount and sessionId are copied as given, with no checks for zero or negative values.
        return DepositFundsRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setSessionId(sessionId)
            .setAmount(amount)
            .build()
    }

    /**
     * Build ClaimRequest proto
     */
    fun claimRequest(
        config: Config,
        credentials: Credentials,
        sessionId: Long,
        agentId: String,
        amount: Long
    ): ClaimRequest {
        // agentId is copied as a plain string and is not matched against any agent list here.
        return ClaimRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setSessionId(sessionId)
            .setAgentId(agentId)
            .setAmount(amount)
            .build()
    }

    /**
     * Build RefundLeftoverRequest proto
     */
    fun refundLeftoverRequest(
        config: Config,
        credentials: Credentials,
        sessionId: Long,
        mintPubkey: String
    ): RefundLeftoverRequest {
        // Takes mintPubkey alongside the session id and no amount.
        return RefundLeftoverRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setSessionId(sessionId)
            .setMintPubkey(mintPubkey)
            .build()
    }

    /**
     * Build GenerateMintRequest proto
     */
    fun generateMintRequest(
        config: Config,
        credentials: Credentials
    ): GenerateMintRequest {
        // Carries only the config and credentials, with no operation-specific fields.
        return GenerateMintRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .build()
    }

    /**
     * Build CreateAtaRequest proto
     */
    fun createAtaRequest(
        config: Config,
        credentials: Credentials,
        mintPubkey: String,
        ownerPubkey: String
    ): CreateAtaRequest {
        // Both pubkeys are copied as plain strings without any format check.
        return CreateAtaRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setMintPubkey(mintPubkey)
            .setOwnerPubkey(ownerPubkey)
            .build()
    }

    /**
     * Build InitProgramConfigRequest proto
     */
    fun initProgramConfigRequest(
        config: Config,
        credentials: Credentials,
        maxSessionValue: Long
    ): InitProgramConfigRequest {
        // maxSessionValue is required here, unlike the nullable argument of
        // updateProgramConfigRequest.
        return InitProgramConfigRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setMaxSessionValue(maxSessionValue)
            .build()
    }

    /**
     * Build UpdateProgramConfigRequest proto
     */
    fun updateProgramConfigRequest(
        config: Config,
        credentials: Credentials,
        paused: Boolean?,
        maxSessionValue: Long?
    ): UpdateProgramConfigRequest {
        val builder = UpdateProgramConfigRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)

        // Only non-null arguments are written, so a null leaves that field unset. With both
        // arguments null, the request holds only config and credentials.
        paused?.let { builder.paused = it }
        maxSessionValue?.let { builder.maxSessionValue = it }

        return builder.build()
    }

    /**
     * Build AddAllowedMintRequest proto
     */
    fun addAllowedMintRequest(
        config: Config,
        credentials: Credentials,
        mintPubkey: String
    ): AddAllowedMintRequest {
        // Only mintPubkey is added beyond config and credentials.
        return AddAllowedMintRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setMintPubkey(mintPubkey)
            .build()
    }

    /**
     * Build GetProgramConfigRequest proto
     */
    fun getProgramConfigRequest(
        config: Config
    ): GetProgramConfigRequest {
        // This is the one request built without Credentials.
        return GetProgramConfigRequest.newBuilder()
            .setConfig(config)
            .build()
    }

    /**
     * Build MintToRequest proto
     */
    fun mintToRequest(
        config: Config,
        credentials: Credentials,
        mintPubkey: String,
        destinationPubkey: String,
        amount: Long
    ): MintToRequest {
        // amount is copied unchanged, with no check for zero or negative values.
        return MintToRequest.newBuilder()
            .setConfig(config)
            .setCredentials(credentials)
            .setMintPubkey(mintPubkey)
            .setDestinationPubkey(destinationPubkey)
            .setAmount(amount)
            .build()
    }

    /**
     * Generate a file path for device keypair
     *
     * @param prefix Prefix for the filename (default: "coral_device")
     * @param directory Directory path (default: "testkey")
     * @return Generated file path (e.g., "testkey/coral_device_1705123456789.key")
     */
    fun generateKeypairPath(prefix: String = "coral_device", directory: String = "testkey"): String {
        // The timestamp is wall-clock milliseconds, so two calls in the same millisecond with the
        // same prefix and directory return the same path. For example, prefix "dev", directory
        // "keys" and time 1000 give "keys/dev_1000.key".
        val timestamp = System.currentTimeMillis()
        // The directory is joined with "/" and no file or directory is created.
        return "$directory/${prefix}_$timestamp.key"
    }

    /**
     * Helper to create a file-based signer config
     *
     * @param path Path to the keypair file
     */
    fun fileSignerFromPath(path: String): SignerConfig.File {
        // Only wraps the path; nothing checks that the file exists.
        return SignerConfig.File(path = path)
    }

    /**
     * Create Crossmint config with device keypair path
     *
     * @param apiKey Crossmint API key
     * @param walletLocator Wallet locator
     * @param walletAddress Public wallet address
     * @param adminSignerLocator Locator for registered admin signer on Crossmint
     * @param deviceKeypairPath Path to device keypair file (e.g., "testkey/device.key")
     * @param testMode Test mode flag
     */
    fun crossmintWithDeviceKeypair(
        apiKey: String,
        walletLocator: String,
        walletAddress: String,
        adminSignerLocator: String,
        deviceKeypairPath: String,
        testMode: Boolean = false
    ): SignerConfig.Crossmint {
        // deviceSignerLocator is fixed to null and deviceRegistered to false. When this value is
        // passed to config(), the null locator leaves that protobuf field unset. adminKeypairPath
        // is not passed, so the class's own default applies.
        return SignerConfig.Crossmint(
            apiKey = apiKey,
            walletLocator = walletLocator,
            walletAddress = walletAddress,
            adminSignerLocator = adminSignerLocator,
            deviceKeypairPath = deviceKeypairPath,
            deviceSignerLocator = null,
            deviceRegistered = false,
            testMode = testMode
        )
    }
}
