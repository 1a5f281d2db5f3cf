/*
 * Sends an add-allowed-mint request to the native Coral library and turns its protobuf reply into
 * a `Result`. The config and request are built and serialized, then passed to
 * `coral_add_allowed_mint`, which writes the reply length into an out-array. The returned bytes
 * are parsed as a `CoralResponse`, and the native buffer is released afterwards.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.garrorel.escrow.blockchain.models.TransactionResult
import com.google.protobuf.ByteString
import coral.escrow.v1.CoralEscrow

internal suspend fun BlockchainServiceImpl.addAllowedMintResult(mintPubkey: String): Result<TransactionResult> {
    return try {
        val config = buildConfig()
        val dummyCredentials =
            CoralEscrow.Credentials.newBuilder()
                .setPayerKeypair(ByteString.EMPTY)
                .setAuthorityPubkey("")
                .build()
        val request = CoralRequestBuilders.addAllowedMintRequest(config, dummyCredentials, mintPubkey)
        val requestBytes = request.toByteArray()
        // A one-element array lets the native call write back the reply's byte count, which
        // `getByteArray` then reads exactly.
        val outputLen = intArrayOf(0)
        // A null pointer fails at once, without logging and without `coral_free`, because no
        // buffer was returned.
        val responsePtr = CoralFFI.INSTANCE.coral_add_allowed_mint(requestBytes, requestBytes.size, outputLen)
            ?: return Result.failure(Exception("Add allowed mint returned null"))

        try {
            val responseBytes = responsePtr.getByteArray(0, outputLen[0])
            val response = CoralEscrow.CoralResponse.parseFrom(responseBytes)
            if (!response.success) {
                return Result.failure(Exception("Add allowed mint failed: ${response.errorMessage}"))
            }
            val result = response.adminOperationResult
            // Only the hash comes from the reply; the status text is fixed.
            Result.success(TransactionResult(result.transactionHash, "confirmed"))
        } finally {
            // The free sits in `finally`, so it runs even on the early return for `success ==
            // false` and on parse errors.
            CoralFFI.INSTANCE.coral_free(responsePtr)
        }
    } catch (e: Exception) {
        // Any exception is logged here and converted by `mapException` rather than thrown.
        logger.error(e, AddAllowedMintFailedMessage)
        Result.failure(mapException(e))
    }
}
