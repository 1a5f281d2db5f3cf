/*
 * Submits an agent's claim in a session. The signer signs the claim using the built config, and
 * the signature, the ids and the requested amount form a ClaimResult. On success the session is
 * removed from sessionCache. An exception skips that removal and is mapped to a failure.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.ClaimResult

internal suspend fun BlockchainServiceImpl.submitClaim(
  amount: Long,
  sessionId: Long,
  agentId: String
): Result<ClaimResult> {
  return try {
    // An amount of 0 or less throws here, before any signing and before sessionCache changes.
    require(amount > 0) { "Amount must be positive" }

    val config = buildConfig()
    val result = signer.createAndSignClaim(config, sessionId, agentId, amount)
    // remainingInSession is always 0 here; only amountClaimed reflects the request.
    Result.success(ClaimResult(
      signature = result.signature,
      sessionId = sessionId,
      agentId = agentId,
      amountClaimed = amount,
      remainingInSession = 0L
    )).onSuccess { claimResult ->
      logger.info(ClaimSuccessLog(claimResult))
      // Drop the cached session
      sessionCache.remove(sessionId)
    }.onFailure { error ->
      logger.error(ClaimFailureLog(agentId, sessionId, error))
    }
  } catch (e: Exception) {
    logger.error(e, SubmitClaimUnexpectedErrorLog)
    Result.failure(mapException(e))
  }
}
