/*
 * Formats a session not-found log line for an id absent from created sessions.
 */
package com.garrorel.escrow.blockchain

internal class SessionNotInCreatedMessage(
    private val sessionId: Long,
) : () -> Any {

    override fun invoke(): String = "Session $sessionId not found (not in created sessions)"

}
