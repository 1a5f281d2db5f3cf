/*
 * Lazily supplies the log text for a failed add-allowed-mint call.
 */
package com.garrorel.escrow.blockchain

internal data object AddAllowedMintFailedMessage : () -> Any {
    override fun invoke(): Any = "Failed to add allowed mint"
}
