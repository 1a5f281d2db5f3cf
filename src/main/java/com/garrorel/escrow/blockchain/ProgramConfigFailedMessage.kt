/*
 * Supplies a fixed log line for failing to read the program config.
 */
package com.garrorel.escrow.blockchain

internal object ProgramConfigFailedMessage: () -> Any {

    override fun invoke(): String = "Failed to get program config"

}
