package com.garrorel.escrow.blockchain.signing

/**
 * Result of a transaction operation.
 */
data class TransactionResult(
    val success: Boolean,
    val signature: String,
    val sessionId: Long? = null
)
