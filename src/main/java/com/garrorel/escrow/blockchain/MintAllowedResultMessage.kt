/*
 * Formats a log line naming the mint, worded as allowed or not allowed according to the result's
 * isAllowed flag.
 */
package com.garrorel.escrow.blockchain

import coral.escrow.v1.CoralEscrow

internal class MintAllowedResultMessage(
    private val mintPubkey: String,
    private val result: CoralEscrow.CheckMintAllowedResult,
) : () -> Any {

    override fun invoke(): String =
        "Mint $mintPubkey is ${if (result.isAllowed) "allowed" else "not allowed"}"

}
