/*
 * Message supplier showing the requested paused flag and maxSessionValue; either may be null,
 * which prints as "null".
 */
package com.garrorel.escrow.blockchain

internal class UpdateProgramConfigStartLog(
    private val paused: Boolean?,
    private val maxSessionValue: Long?
) : () -> Any? {
    override fun invoke(): Any? = "Updating program config: paused=$paused, maxSessionValue=$maxSessionValue"
}
