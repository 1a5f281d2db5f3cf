/*
 * Supplies a fixed log line for failing to initialize the program config.
 */
package com.garrorel.escrow.blockchain

internal object ProgramConfigInitFailedMessage : () -> Any {

    override fun invoke(): String = "Failed to initialize program config"

}
