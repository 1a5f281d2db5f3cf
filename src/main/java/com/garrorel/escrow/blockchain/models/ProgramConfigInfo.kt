package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

/**
 * Program configuration information.
 */
@Serializable
data class ProgramConfigInfo(
    /** Admin public key. */
    val adminPubkey: String,
    /** Whether program is paused. */
    val paused: Boolean,
    /** Maximum session value. */
    val maxSessionValue: Long,
    /** Config PDA address. */
    val configPda: String
)
