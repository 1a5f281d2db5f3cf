/*
 * Formats a success log line with the funded session id and the transaction signature.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.TransactionResult

internal class SessionFundedMessage(
    private val sessionId: Long,
    private val txResult: TransactionResult,
) : () -> Any {

    override fun invoke(): String = "Session $sessionId funded successfully: ${txResult.signature}"

}
