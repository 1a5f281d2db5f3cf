/*
 * Formats a log line with the max session value for config initialization.
 */
package com.garrorel.escrow.blockchain

internal class InitializingProgramConfigMessage(
    private val maxSessionValue: Long,
) : () -> Any {

    override fun invoke(): String = "Initializing program config with max session value: $maxSessionValue"

}
