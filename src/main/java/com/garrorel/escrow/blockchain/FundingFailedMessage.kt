/*
 * Formats a log line naming the session and the error's message.
 */
package com.garrorel.escrow.blockchain

internal class FundingFailedMessage(
    private val sessionId: Long,
    private val error: Throwable,
): () -> Any {

    override fun invoke(): String = "Failed to fund session $sessionId: ${error.message}"

}
