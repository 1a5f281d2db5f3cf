/*
 * Message supplier that mintTo logs on success, pairing the minted amount with the transaction
 * result's signature.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.TransactionResult

internal class MintToSuccessLog(
    private val amount: Long,
    private val txResult: TransactionResult
) : () -> Any? {
    override fun invoke(): Any? = "Minted $amount tokens successfully: ${txResult.signature}"
}
