/*
 * Formats a log line naming the session served from the cache.
 */
package com.garrorel.escrow.blockchain

internal class ReturningCachedSessionMessage(
    private val sessionId: Long,
): () -> Any {

    override fun invoke(): String = "Returning cached session $sessionId"

}
