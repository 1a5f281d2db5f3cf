/*
 * Lazily supplies the success log text with the session id and its transaction hash.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.SessionInfo

internal data class SessionCreatedMessage(
    private val info: SessionInfo,
) : () -> Any {
    override fun invoke(): Any = "Session ${info.sessionId} created successfully: ${info.transactionHash}"
}
