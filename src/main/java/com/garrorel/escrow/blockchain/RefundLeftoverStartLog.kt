/*
 * Message supplier announcing that a session's leftover funds are being refunded.
 */
package com.garrorel.escrow.blockchain

internal class RefundLeftoverStartLog(
    private val sessionId: Long
) : () -> Any? {
    override fun invoke(): Any? = "Refunding leftover funds from session $sessionId"
}
