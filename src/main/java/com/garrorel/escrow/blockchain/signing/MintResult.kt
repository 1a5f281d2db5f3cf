package com.garrorel.escrow.blockchain.signing

/**
 * Result of mint creation.
 */
data class MintResult(
    val mintPubkey: String,
    val signature: String,
    val authority: String,
    val decimals: Int
)
