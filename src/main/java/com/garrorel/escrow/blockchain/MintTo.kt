/*
 * Mints tokens to a destination. The amount is checked first, then the config is built and the
 * signer creates and signs the mint. The result is returned as a TransactionResult holding the
 * signature. Any exception is logged and turned into a failed Result through mapException.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.TransactionResult

internal suspend fun BlockchainServiceImpl.mintTo(
  amount: Long,
  mintPubkey: String,
  destinationPubkey: String
): Result<TransactionResult> {
  return try {
    // An amount of 0 or less, for example 0, throws IllegalArgumentException, which the catch
    // below maps to a failure.
    require(amount > 0) { "Amount must be positive" }

    val config = buildConfig()
    val result = signer.createAndSignMintTo(config, mintPubkey, destinationPubkey, amount)
    Result.success(
      TransactionResult(
        signature = result.signature,
        commitment = "confirmed"
      )
    ).onSuccess { txResult ->
      logger.info(MintToSuccessLog(amount, txResult))
    }.onFailure { error ->
      logger.error(MintToFailureLog(error))
    }
  } catch (e: Exception) {
    logger.error(e, MintToUnexpectedErrorLog)
    Result.failure(mapException(e))
  }
}
