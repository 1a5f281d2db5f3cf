/*
 * Lazily supplies the session failure text using the error's message.
 */
package com.garrorel.escrow.blockchain

internal data class SessionCreationFailedMessage(
    private val error: Throwable,
) : () -> Any {
    override fun invoke(): Any = "Failed to create session: ${error.message}"
}
