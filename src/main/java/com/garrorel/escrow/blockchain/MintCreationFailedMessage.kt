/*
 * Lazily supplies the log text for a failed mint creation.
 */
package com.garrorel.escrow.blockchain

internal data object MintCreationFailedMessage : () -> Any {
    override fun invoke(): Any = "Failed to create mint"
}
