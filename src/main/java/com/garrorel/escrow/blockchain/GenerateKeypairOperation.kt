/*
 * Generates or loads a keypair through the native library. The options go in as a serialized
 * protobuf request, and the reply comes back as a native buffer holding a serialized
 * CoralResponse. A successful reply becomes a KeypairInfo and is logged. Once the buffer is
 * obtained, it is freed in every path. A null buffer and an unsuccessful reply are returned as
 * failures without logging, while thrown exceptions are logged and mapped by the service.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.garrorel.escrow.blockchain.models.KeypairInfo

import coral.escrow.v1.CoralEscrow

/**
 * Generate or load keypair
 */
internal class GenerateKeypairOperation(
    private val storagePath: String,
    private val overwriteExisting: Boolean,
    private val impl: BlockchainServiceImpl
) {

    suspend operator fun invoke(): Result<KeypairInfo> {
        return try {
            val request = CoralEscrow.GenerateKeypairRequest.newBuilder()
                .setStoragePath(storagePath)
                .setOverwriteExisting(overwriteExisting)
                .build()
            val requestData = request.toByteArray()

            // Single-element array that the native call fills with the response length in bytes.
            val outputLenRef = IntArray(1)
            val resultPtr = CoralFFI.INSTANCE.coral_generate_keypair(
                requestData,
                requestData.size,
                outputLenRef
            ) ?: return Result.failure(Exception("Keypair generation returned null"))

            try {
                // The bytes are copied into a Java array, so they stay valid after coral_free
                // releases the native buffer.
                val resultBytes = resultPtr.getByteArray(0, outputLenRef[0])
                val response = CoralEscrow.CoralResponse.parseFrom(resultBytes)

                if (!response.success) {
                    return Result.failure(Exception("Keypair generation failed: ${response.errorMessage}"))
                }

                val keypairResponse = response.generateKeypair
                val result = Result.success(
                    KeypairInfo(
                        publicKey = keypairResponse.publicKey,
                        storagePath = keypairResponse.storagePath,
                        createdNew = keypairResponse.createdNew
                    )
                )
                result.onSuccess { info ->
                    impl.logger.info(
                        KeypairResultMessage(info)
                    )
                }

                result
            } finally {
                CoralFFI.INSTANCE.coral_free(resultPtr)
            }
        } catch (e: Exception) {
            impl.logger.error(
                e,
                KeypairFailedMessage
            )
            Result.failure(impl.mapException(e))
        }
    }

}
