package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

/**
 * Result from refunding a session.
 */
@Serializable
data class RefundResult(
    /** Transaction signature. */
    val signature: String,
    /** Session ID that was refunded. */
    val sessionId: Long,
    /** Amount refunded. */
    val amountRefunded: Long,
    /** Authority that received the funds. */
    val authority: String
)
