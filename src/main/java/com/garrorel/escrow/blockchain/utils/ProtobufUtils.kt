/*
 * Bridges protobuf request messages to native functions reached through the JNA-loaded CoralFFI
 * library and turns their protobuf replies into Kotlin Result values. Each public wrapper passes
 * its request, the native function's name and a reference to that function to executeFFI.
 * executeFFI serializes the request, makes the call on the IO dispatcher, copies the returned
 * buffer, parses it as CoralResponse and picks the success field that matches the name. The native
 * buffer is released through coral_free after parsing, whether parsing succeeds or not. Exceptions
 * from the native side, from parsing or from an unknown name come back as Result.failure.
 */
package com.garrorel.escrow.blockchain.utils

import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.google.protobuf.Message
import com.sun.jna.Pointer
import coral.escrow.v1.CoralEscrow.AtaInfo
import coral.escrow.v1.CoralEscrow.ClaimInfo
import coral.escrow.v1.CoralEscrow.ClaimRequest
import coral.escrow.v1.CoralEscrow.CoralResponse
import coral.escrow.v1.CoralEscrow.CreateAtaRequest
import coral.escrow.v1.CoralEscrow.CreateSessionRequest
import coral.escrow.v1.CoralEscrow.DepositFundsRequest
import coral.escrow.v1.CoralEscrow.DepositInfo
import coral.escrow.v1.CoralEscrow.GenerateMintRequest
import coral.escrow.v1.CoralEscrow.MintInfo
import coral.escrow.v1.CoralEscrow.MintToRequest
import coral.escrow.v1.CoralEscrow.RefundInfo
import coral.escrow.v1.CoralEscrow.RefundLeftoverRequest
import coral.escrow.v1.CoralEscrow.SessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Utility class for protobuf operations with blockchain FFI
 */
object ProtobufUtils {
    private val ffi = CoralFFI.INSTANCE


    /**
     * ffiCall receives the serialized bytes, their length and a one-element array for the output
     * length; T is not checked at runtime against the picked field, so the name must be paired
     * with the matching type, as the wrappers below do.
     */
    suspend fun <T> executeFFI(
        request: Message,
        functionName: String,
        ffiCall: (ByteArray, Int, IntArray) -> Pointer?
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val requestData = request.toByteArray()
            // Acts as an out-parameter: the native call writes the length of its response buffer
            // into slot 0.
            val outputLen = intArrayOf(0)

            // A null pointer ends the call early with a failure, so coral_free is never reached
            // for it.
            val pointer = ffiCall(requestData, requestData.size, outputLen)
                ?: return@withContext Result.failure(Exception("$functionName returned null pointer"))

            try {
                // Copies outputLen[0] bytes from offset 0 into JVM memory, so the parsed message
                // does not depend on the native buffer freed below.
                val responseData = pointer.getByteArray(0, outputLen[0])
                val response = CoralResponse.parseFrom(responseData)

                if (response.success) {
                    // Return the appropriate field based on the operation
                    val result = when (functionName) {
                        "coral_create_session" -> response.sessionInfo as T
                        "coral_deposit_funds" -> response.depositInfo as T
                        "coral_refund_leftover" -> response.refundInfo as T
                        "coral_claim" -> response.claimInfo as T
                        "coral_generate_mint" -> response.mintInfo as T
                        "coral_create_ata" -> response.ataInfo as T
                        "coral_mint_to" -> response.mintInfo as T
                        else -> throw IllegalArgumentException("Unknown function: $functionName")
                    }
                    Result.success(result)
                } else {
                    Result.failure(Exception("$functionName failed: ${response.errorMessage}"))
                }
            } finally {
                // Runs after either branch and also when parsing throws, before the outer catch
                // turns that exception into a failure.
                ffi.coral_free(pointer)
            }
        } catch (e: Exception) {
            // Also catches the IllegalArgumentException raised for an unknown function name.
            Result.failure(e)
        }
    }

    // API Wrapper functions
    
    suspend fun createSession(request: CreateSessionRequest): Result<SessionInfo> {
        return executeFFI(request, "coral_create_session", ffi::coral_create_session)
    }

    suspend fun depositFunds(request: DepositFundsRequest): Result<DepositInfo> {
        return executeFFI(request, "coral_deposit_funds", ffi::coral_deposit_funds)
    }

    suspend fun claim(request: ClaimRequest): Result<ClaimInfo> {
        return executeFFI(request, "coral_claim", ffi::coral_claim)
    }

    suspend fun refundLeftover(request: RefundLeftoverRequest): Result<RefundInfo> {
        return executeFFI(request, "coral_refund_leftover", ffi::coral_refund_leftover)
    }

    /**
     * The name passed here is coral_generate_mint, which must match a branch in executeFFI or the
     * call fails.
     */
    suspend fun createMint(request: GenerateMintRequest): Result<MintInfo> {
        return executeFFI(request, "coral_generate_mint", ffi::coral_generate_mint)
    }

    suspend fun createATA(request: CreateAtaRequest): Result<AtaInfo> {
        return executeFFI(request, "coral_create_ata", ffi::coral_create_ata)
    }

    suspend fun mintTo(request: MintToRequest): Result<MintInfo> {
        return executeFFI(request, "coral_mint_to", ffi::coral_mint_to)
    }
}
