/*
 * Message supplier for a failed claim, naming the agent, the session and the error message; a null
 * message prints as "null".
 */
package com.garrorel.escrow.blockchain

internal class ClaimFailureLog(
    private val agentId: String,
    private val sessionId: Long,
    private val error: Throwable
) : () -> Any? {
    override fun invoke(): Any? = "Failed to claim for agent $agentId in session $sessionId: ${error.message}"
}
