/*
 * Formats a session not-found log line tagged as a nonexistent test id.
 */
package com.garrorel.escrow.blockchain

internal class SessionNotFoundTestMessage(
    private val sessionId: Long,
) : () -> Any {

    override fun invoke(): String = "Session $sessionId not found (test non-existent ID)"

}
