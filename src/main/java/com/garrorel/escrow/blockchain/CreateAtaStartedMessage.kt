/*
 * Lazily supplies the log text naming the owner and mint for ATA creation.
 */
package com.garrorel.escrow.blockchain

internal data class CreateAtaStartedMessage(
    private val ownerPubkey: String,
    private val mintPubkey: String,
) : () -> Any {
    override fun invoke(): Any = "Creating ATA for owner $ownerPubkey with mint $mintPubkey"
}
