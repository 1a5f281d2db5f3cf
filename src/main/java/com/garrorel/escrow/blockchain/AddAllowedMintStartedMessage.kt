/*
 * Lazily supplies the log text naming the mint being added.
 */
package com.garrorel.escrow.blockchain

internal data class AddAllowedMintStartedMessage(
    private val mintPubkey: String,
) : () -> Any {
    override fun invoke(): Any = "Adding allowed mint: $mintPubkey"
}
