/*
 * Lazily supplies the success log text with the new mint key and its signature.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.signing.MintResult

internal data class MintCreatedMessage(
    private val result: MintResult,
) : () -> Any {
    override fun invoke(): Any = "Mint ${result.mintPubkey} created successfully with signature: ${result.signature}"
}
