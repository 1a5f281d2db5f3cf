/*
 * Holds the result of a submitted blockchain transaction, keyed by its signature.
 */
package com.garrorel.escrow.blockchain.models

import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Instant needs a contextual serializer registered; timestamp defaults to construction time.
 */
@Serializable
data class TransactionResult(
    val signature: String,
    val commitment: String = "confirmed",
    val slot: Long? = null,
    @Contextual val timestamp: Instant = Instant.now()
)
