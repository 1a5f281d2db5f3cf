/*
 * Supplies a fixed log line about reading the program config.
 */
package com.garrorel.escrow.blockchain

internal object GettingProgramConfigMessage: () -> Any {

    override fun invoke(): String = "Getting program config"

}
