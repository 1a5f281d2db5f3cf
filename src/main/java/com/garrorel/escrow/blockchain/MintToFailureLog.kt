/*
 * Message supplier for a failed mint; a null error message prints as "null".
 */
package com.garrorel.escrow.blockchain

internal class MintToFailureLog(
    private val error: Throwable
) : () -> Any? {
    override fun invoke(): Any? = "Failed to mint tokens: ${error.message}"
}
