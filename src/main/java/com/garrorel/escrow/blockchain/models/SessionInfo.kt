/*
 * Serializable summary of one session, with its transaction hash, total cap and agent count.
 */
package com.garrorel.escrow.blockchain.models

import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * createdAt defaults to construction time, and serializing it needs an Instant serializer
 * registered contextually.
 */
@Serializable
data class SessionInfo(
    val sessionId: Long,
    val transactionHash: String,
    val totalCap: Long,
    val agentCount: Int,
    @Contextual val createdAt: Instant = Instant.now()
)
