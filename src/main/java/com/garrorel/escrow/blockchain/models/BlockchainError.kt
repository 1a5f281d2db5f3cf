package com.garrorel.escrow.blockchain.models

/**
 * Sealed class representing blockchain-related errors.
 * Provides a type-safe way to handle different error scenarios.
 */
sealed class BlockchainError : Exception() {

    /**
     * Error returned by the RPC endpoint
     */
    data class RpcError(
        override val message: String,
        val code: Int? = null
    ) : BlockchainError()

    /**
     * Insufficient funds for an operation
     */
    data class InsufficientFunds(
        val required: Long,
        val available: Long
    ) : BlockchainError()

    /**
     * Escrow session not found
     */
    data class SessionNotFound(
        val sessionId: Long
    ) : BlockchainError()

    /**
     * Agent not found in escrow
     */
    data class AgentNotFound(
        val sessionId: Long,
        val agentId: String
    ) : BlockchainError()

    /**
     * Agent already claimed their funds
     */
    data class AlreadyClaimed(
        val sessionId: Long,
        val agentId: String
    ) : BlockchainError()

    /**
     * Invalid amount for operation
     */
    data class InvalidAmount(
        val amount: Long,
        val reason: String
    ) : BlockchainError()

    /**
     * Transaction failed during execution
     */
    data class TransactionFailed(
        override val message: String,
        val logs: List<String>? = null
    ) : BlockchainError()

    /**
     * Network error
     */
    data class NetworkError(
        override val message: String
    ) : BlockchainError()

    /**
     * Configuration error
     */
    data class ConfigurationError(
        override val message: String
    ) : BlockchainError()
}
