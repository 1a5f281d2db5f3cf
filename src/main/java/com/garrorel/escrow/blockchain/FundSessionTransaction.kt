/*
 * Funds an existing escrow session by checking the amount, building a config from the service, and
 * having the signer create and sign a deposit locally. The signature is wrapped in a
 * TransactionResult whose commitment label is set to confirmed here, not read from any reply. On
 * success, it logs the funding and drops the session's cache entry. Any exception, including a
 * rejected amount, is logged and turned into a failure by the service's exception mapping.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.TransactionResult

/**
 * Fund an existing escrow session (deposits funds)
 * Creates and signs the deposit transaction locally
 */
internal class FundSessionTransaction(
    private val impl: BlockchainServiceImpl,
    private val sessionId: Long,
    private val amount: Long,
) {

    suspend operator fun invoke(): Result<TransactionResult> {
        return try {
            // A zero or negative amount throws here, so the caller gets a mapped failure rather
            // than a thrown exception.
            require(amount > 0) { "Amount must be positive" }
            val config = impl.buildConfig()

            // Create and sign deposit transaction
            val signedTx = impl.signer.createAndSignDeposit(config, sessionId, amount)

            val result = Result.success(
                TransactionResult(
                    signature = signedTx.signature,
                    commitment = "confirmed",
                ),
            )
            result.onSuccess { txResult ->
                impl.logger.info(
                    SessionFundedMessage(sessionId, txResult = txResult),
                )
                // Invalidate cache after funding
                impl.sessionCache.remove(sessionId)
            }
            result.onFailure { error ->
                impl.logger.error(
                    FundingFailedMessage(sessionId, error = error),
                )
            }

            result
        } catch (e: Exception) {
            impl.logger.error(
                e,
                UnexpectedFundingErrorMessage,
            )
            Result.failure(impl.mapException(e))
        }

    }

}
