/*
 * Message supplier that submitClaim logs on success, showing the claim result's signature.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.ClaimResult

internal class ClaimSuccessLog(
    private val claimResult: ClaimResult
) : () -> Any? {
    override fun invoke(): Any? = "Claim submitted successfully: ${claimResult.signature}"
}
