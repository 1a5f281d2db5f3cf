package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

/**
 * Result of a claim operation.
 *
 * @property signature The transaction signature.
 * @property sessionId The session ID the claim was made from.
 * @property agentId The agent's unique identifier.
 * @property amountClaimed Amount claimed.
 * @property remainingInSession Remaining balance in the session after claiming.
 */
@Serializable
data class ClaimResult(
    val signature: String,
    val sessionId: Long,
    val agentId: String,
    val amountClaimed: Long,
    val remainingInSession: Long
)
