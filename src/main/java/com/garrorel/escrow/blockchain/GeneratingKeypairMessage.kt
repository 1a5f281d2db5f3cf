/*
 * Formats a log line naming the storage path for the keypair.
 */
package com.garrorel.escrow.blockchain

internal class GeneratingKeypairMessage(
    private val storagePath: String,
) : () -> Any {

    override fun invoke(): String = "Generating keypair at: $storagePath"

}
