/*
 * Serializable mint record whose decimals default to 9 and supply to 0 when omitted.
 */
package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

@Serializable
data class MintInfo(
    val mintPubkey: String,
    val decimals: Int = 9,
    val supply: Long = 0
)
