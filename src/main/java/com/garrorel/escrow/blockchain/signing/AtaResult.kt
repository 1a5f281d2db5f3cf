package com.garrorel.escrow.blockchain.signing

/**
 * Result of ATA creation.
 */
data class AtaResult(
    val ataAddress: String,
    val signature: String
)
