/*
 * Message supplier reporting the transaction ID of a device registration that has begun.
 */
package com.garrorel.escrow.blockchain

internal class DeviceRegistrationInitiatedLog(
    private val txId: String
) : () -> Any? {
    override fun invoke(): Any? = "Device registration initiated with transaction ID: $txId"
}
