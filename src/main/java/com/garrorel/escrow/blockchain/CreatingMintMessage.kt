/*
 * Lazily supplies the log text for starting a new SPL token mint.
 */
package com.garrorel.escrow.blockchain

internal data object CreatingMintMessage : () -> Any {
    override fun invoke(): Any = "Creating new SPL token mint"
}
