/*
 * Creates an escrow session after checking the agent list, reserving a session id and having
 * `signer` sign the creation. The id is recorded in `createdSessions` before signing and removed
 * again if signing throws. Success yields a `SessionInfo` with the summed caps and the agent
 * count; for example, caps 100 and 250 give 350 and 2.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.SessionInfo
import coral.escrow.v1.CoralEscrow

internal suspend fun BlockchainServiceImpl.createSessionResult(
    agents: List<CoralEscrow.AgentConfig>,
    sessionId: Long?,
    mintPubkey: String,
): Result<SessionInfo> {
    return try {
        // These `require` checks throw `IllegalArgumentException`, which the outer catch logs and
        // maps, so callers get a failed `Result`.
        require(agents.isNotEmpty()) { "At least one agent required" }
        require(agents.size <= 16) { "Maximum 16 agents per session" }
        require(agents.all { it.cap > 0 }) { "All caps must be positive" }

        val config = buildConfig()
        // With no id given, the current millis are used, so two calls in the same millisecond
        // collide and the second is rejected.
        val finalSessionId = sessionId ?: System.currentTimeMillis()

        // `add` returns false for an id already present, so a duplicate is refused before any
        // signing happens.
        if (!createdSessions.add(finalSessionId)) {
            logger.warn(SessionAlreadyExistsMessage(finalSessionId))
            return Result.failure(IllegalStateException("Session already exists"))
        }
        // If signing throws, the id is released before the catch below maps the error, so the
        // same id can be created again.
        val result = runCatching { signer.createAndSignSession(config, finalSessionId, agents, mintPubkey) }
            .onFailure { createdSessions.remove(finalSessionId) }
            .getOrThrow()

        Result
            .success(
                SessionInfo(
                    finalSessionId,
                    result.signature,
                    agents.sumOf { a -> a.cap },
                    agents.size,
                ),
            ).onSuccess {
                logger.info(SessionCreatedMessage(it))
                // Any cached entry for this id is dropped after creation.
                sessionCache.remove(it.sessionId)
            }.onFailure {
                logger.error(SessionCreationFailedMessage(it))
                createdSessions.remove(finalSessionId)
            }
    } catch (exception: Exception) {
        logger.error(exception, SessionCreationUnexpectedErrorMessage)
        Result.failure(mapException(exception))
    }
}
