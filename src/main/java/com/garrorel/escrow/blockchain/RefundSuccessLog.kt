/*
 * Message supplier for a finished refund, showing the refund result's signature.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.RefundResult

internal class RefundSuccessLog(
    private val refundResult: RefundResult
) : () -> Any? {
    override fun invoke(): Any? = "Refund successful: ${refundResult.signature}"
}
