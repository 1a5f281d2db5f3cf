/*
 * Fixed message that mintTo logs together with any exception it catches.
 */
package com.garrorel.escrow.blockchain

internal object MintToUnexpectedErrorLog : () -> Any? {
    override fun invoke(): Any? = "Unexpected error minting tokens"
}
