/*
 * Lazily supplies the ATA failure text using the error's message.
 */
package com.garrorel.escrow.blockchain

internal data class AtaCreationFailedMessage(
    private val error: Throwable,
) : () -> Any {
    override fun invoke(): Any = "Failed to create ATA: ${error.message}"
}
