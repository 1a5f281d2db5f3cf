package com.garrorel.escrow.blockchain.models

/**
 * Represents an incomplete operation that can be recovered.
 */
sealed class IncompleteOperation {
    /**
     * A session created but never funded.
     */
    data class UnfundedSession(
        val sessionId: Long,
        val expectedAmount: Long,
        val agents: List<SessionAgent>
    ) : IncompleteOperation()

    /**
     * A session with agents that haven't claimed their allocations.
     */
    data class UnclaimedWork(
        val sessionId: Long,
        val agentId: String,
        val amount: Long,
        val sessionBalance: Long
    ) : IncompleteOperation()

    /**
     * An expired session with remaining balance that can be reclaimed.
     */
    data class ExpiredSession(
        val sessionId: Long,
        val remainingBalance: Long
    ) : IncompleteOperation()
}
