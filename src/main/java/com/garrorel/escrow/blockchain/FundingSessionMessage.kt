/*
 * Formats a log line giving the session id and the funding amount.
 */
package com.garrorel.escrow.blockchain

internal class FundingSessionMessage(
    private val sessionId: Long,
    private val amount: Long,
): () -> Any  {
    override fun invoke(): String = "Funding session $sessionId with $amount tokens"
}
