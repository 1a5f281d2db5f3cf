/*
 * Fixed singleton message logged when updating the program config fails.
 */
package com.garrorel.escrow.blockchain

internal object UpdateProgramConfigFailedLog : () -> Any? {
    override fun invoke(): Any? = "Failed to update program config"
}
