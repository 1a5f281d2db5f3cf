package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

/**
 * An escrow session with its agents; claimedStates holds one flag per agent, in the order of
 * agents.
 */
@Serializable
data class Session(
    val sessionId: Long,
    val authority: String,
    val agents: List<SessionAgent>,
    val totalAmount: Long,
    val usedAmount: Long,
    val claimedStates: List<Boolean>,
    val isActive: Boolean,
    val expiresAt: Long
) {
    /**
     * Whether the agent with this id has claimed; false when no agent has that id.
     */
    fun hasClaimed(agentId: String): Boolean =
        claimedStates.getOrElse(agents.indexOfFirst { it.id == agentId }) { false }
}
