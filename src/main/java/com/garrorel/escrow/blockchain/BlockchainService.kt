package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.ClaimResult
import com.garrorel.escrow.blockchain.models.MintInfo
import com.garrorel.escrow.blockchain.models.ProgramConfigInfo
import com.garrorel.escrow.blockchain.models.RefundResult
import com.garrorel.escrow.blockchain.models.Session
import com.garrorel.escrow.blockchain.models.SessionInfo
import com.garrorel.escrow.blockchain.models.TransactionResult

import coral.escrow.v1.CoralEscrow

/**
 * Interface for blockchain interactions
 */
interface BlockchainService {
    
    /**
     * Creates a new escrow session on-chain
     */
    suspend fun createSession(
        agents: List<CoralEscrow.AgentConfig>,
        mintPubkey: String,
        sessionId: Long? = null
    ): Result<SessionInfo>
    
    /**
     * Funds an existing session
     */
    suspend fun fundSession(
        sessionId: Long,
        amount: Long
    ): Result<TransactionResult>
    
    /**
     * Retrieves session details from on-chain
     */
    suspend fun getSession(sessionId: Long): Result<Session?>
    
    /**
     * Submits a claim for an agent
     */
    suspend fun submitClaim(
        sessionId: Long,
        agentId: String,
        amount: Long
    ): Result<ClaimResult>
    
    /**
     * Checks if an agent has already claimed from a session
     */
    suspend fun checkClaimed(
        sessionId: Long,
        agentId: String
    ): Result<Boolean>
    
    /**
     * Finds all sessions owned by an authority
     */
    suspend fun findSessionsByAuthority(
        authorityPubkey: String
    ): Result<List<Session>>

    /**
     * Finds all sessions where an agent is participating
     */
    suspend fun findSessionsByAgent(
        agentPubkey: String
    ): Result<List<Session>>
    
    /**
     * Refunds leftover funds from a session
     */
    suspend fun refundLeftover(
        sessionId: Long,
        mintPubkey: String
    ): Result<RefundResult>

    /**
     * Creates a new mint on-chain.
     */
    suspend fun createMint(): Result<MintInfo>
    
    /**
     * Creates an Associated Token Account (ATA).
     */
    suspend fun createATA(mintPubkey: String, ownerPubkey: String): Result<String>
    
    /**
     * Mints new tokens to a specific ATA.
     */
    suspend fun mintTo(
        mintPubkey: String,
        destinationPubkey: String,
        amount: Long
    ): Result<TransactionResult>

    /**
     * Returns the RPC endpoint URL for this blockchain service
     */
    fun getRpcEndpoint(): String
    
    /**
     * Returns the authority public key for this blockchain service
     */
    val authorityPubkey: String
    
    /**
     * Checks whether the blockchain service is reachable and working
     */
    suspend fun isHealthy(): Boolean
    
    /**
     * Registers a Crossmint device
     */
    suspend fun registerCrossmintDevice(): Result<String?>

    /**
     * Initializes program configuration
     */
    suspend fun initProgramConfig(
        maxSessionValue: Long
    ): Result<ProgramConfigInfo>

    /**
     * Updates program configuration
     */
    suspend fun updateProgramConfig(
        paused: Boolean? = null,
        maxSessionValue: Long? = null
    ): Result<TransactionResult>

    /**
     * Adds a mint to the allowed mints list
     */
    suspend fun addAllowedMint(mintPubkey: String): Result<TransactionResult>

    /**
     * Gets current program configuration
     */
    suspend fun getProgramConfig(): Result<ProgramConfigInfo?>

    /**
     * Checks if a mint is allowed for sessions
     */
    suspend fun isMintAllowed(mintPubkey: String): Result<Boolean>
}
