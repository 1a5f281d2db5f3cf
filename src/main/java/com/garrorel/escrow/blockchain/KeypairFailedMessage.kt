/*
 * Supplies a fixed log line for a keypair generation failure.
 */
package com.garrorel.escrow.blockchain

internal object KeypairFailedMessage : () -> Any {

    override fun invoke(): String = "Failed to generate keypair"

}
