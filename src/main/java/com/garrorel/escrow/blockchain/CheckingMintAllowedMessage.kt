/*
 * Formats a log line naming the mint whose allowance is being checked.
 */
package com.garrorel.escrow.blockchain

internal class CheckingMintAllowedMessage(
    private val mintPubkey: String,
) : () -> Any {

    override fun invoke(): String = "Checking if mint is allowed: $mintPubkey"

}
