/*
 * Serializable record pairing an agent id with a numeric cap and a developer.
 */
package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionAgent(
    val id: String,
    val cap: Long,
    val developer: String
)
