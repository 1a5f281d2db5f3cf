/*
 * Fixed message logged with an unexpected exception raised while a session is refunded.
 */
package com.garrorel.escrow.blockchain

internal object RefundUnexpectedErrorLog : () -> Any? {
    override fun invoke(): Any? = "Unexpected error refunding session"
}
