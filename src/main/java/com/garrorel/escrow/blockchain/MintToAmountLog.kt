/*
 * Message supplier naming the token amount and the destination public key of a mint.
 */
package com.garrorel.escrow.blockchain

internal class MintToAmountLog(
    private val amount: Long,
    private val destinationPubkey: String
) : () -> Any? {
    override fun invoke(): Any? = "Minting $amount tokens to $destinationPubkey"
}
