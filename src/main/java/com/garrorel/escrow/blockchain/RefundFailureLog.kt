/*
 * Message supplier for a failed refund, naming the session and the error message.
 */
package com.garrorel.escrow.blockchain

internal class RefundFailureLog(
    private val sessionId: Long,
    private val error: Throwable
) : () -> Any? {
    override fun invoke(): Any? = "Failed to refund session $sessionId: ${error.message}"
}
