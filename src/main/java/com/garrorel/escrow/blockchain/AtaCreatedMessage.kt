/*
 * Lazily supplies the success log text, including the ATA address and the result's signature.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.signing.AtaResult

internal data class AtaCreatedMessage(
    private val ataAddress: String,
    private val result: AtaResult,
) : () -> Any {
    override fun invoke(): Any = "ATA $ataAddress created successfully: ${result.signature}"
}
