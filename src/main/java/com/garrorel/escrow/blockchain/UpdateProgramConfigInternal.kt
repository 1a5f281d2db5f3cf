/*
 * Sends a program-configuration update through the native Coral library and turns the reply into a
 * Result. It builds an UpdateProgramConfigRequest, serializes it, and passes the bytes to
 * coral_update_program_config. It then parses the returned buffer as a CoralResponse and releases
 * that buffer with coral_free once reading is finished. Any exception is logged and passed through
 * mapException.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.garrorel.escrow.blockchain.models.TransactionResult
import com.google.protobuf.ByteString

import coral.escrow.v1.CoralEscrow.CoralResponse
import coral.escrow.v1.CoralEscrow.Credentials

/**
 * Update program configuration
 */
suspend fun BlockchainServiceImpl.updateProgramConfigInternal(
    paused: Boolean? = null,
    maxSessionValue: Long? = null
): Result<TransactionResult> {
    return try {
        val config = buildConfig()
        // Empty placeholder credentials
        val dummyCredentials = Credentials.newBuilder()
            .setPayerKeypair(ByteString.EMPTY)
            .setAuthorityPubkey("")
            .build()

        val request = CoralRequestBuilders.updateProgramConfigRequest(
            config = config,
            credentials = dummyCredentials,
            paused = paused,
            maxSessionValue = maxSessionValue
        )

        val requestData = request.toByteArray()
        // One-element array that the native call fills with the byte length of the buffer it
        // returns; the read below uses exactly that many bytes.
        val outputLen = IntArray(1)
        val outputPtr = CoralFFI.INSTANCE.coral_update_program_config(requestData, requestData.size, outputLen)
            ?: return Result.failure(Exception("Update program config returned null"))

        // The finally block frees the native buffer on every exit, including a parse exception or
        // the early failure return below.
        try {
            val responseData = outputPtr.getByteArray(0, outputLen[0])
            val response = CoralResponse.parseFrom(responseData)

            // A reply with success false becomes a failure carrying errorMessage without throwing,
            // so it skips the logging in the outer catch.
            if (!response.success) {
                return Result.failure(Exception("Update program config failed: ${response.errorMessage}"))
            }

            val result = response.adminOperationResult
            // The commitment is fixed to "confirmed" here rather than read from the response.
            Result.success(
                TransactionResult(
                    signature = result.transactionHash,
                    commitment = "confirmed"
                )
            )
        } finally {
            CoralFFI.INSTANCE.coral_free(outputPtr)
        }
    } catch (e: Exception) {
        logger.error(e) { "Update program config error" }
        Result.failure(mapException(e))
    }
}
