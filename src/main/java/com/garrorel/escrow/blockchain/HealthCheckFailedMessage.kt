/*
 * Formats a log line carrying the health-check exception's message.
 */
package com.garrorel.escrow.blockchain

internal class HealthCheckFailedMessage(
    private val e: Exception,
) : () -> Any {

    override fun invoke(): String = "Health check failed: ${e.message}"

}
