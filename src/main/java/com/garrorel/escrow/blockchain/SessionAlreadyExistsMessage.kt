/*
 * Lazily supplies the log text for a session id that already exists.
 */
package com.garrorel.escrow.blockchain

internal data class SessionAlreadyExistsMessage(
    private val sessionId: Long,
) : () -> Any {
    override fun invoke(): Any = "Session $sessionId already exists"
}
