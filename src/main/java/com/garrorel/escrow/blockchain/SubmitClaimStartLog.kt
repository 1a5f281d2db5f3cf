/*
 * Message supplier announcing a claim submission with its agent, session and token amount.
 */
package com.garrorel.escrow.blockchain

internal class SubmitClaimStartLog(
    private val agentId: String,
    private val sessionId: Long,
    private val amount: Long
) : () -> Any? {
    override fun invoke(): Any? = "Submitting claim for agent $agentId in session $sessionId: $amount tokens"
}
