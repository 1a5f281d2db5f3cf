/*
 * Fixed singleton message logged when device registration fails; it holds no state.
 */
package com.garrorel.escrow.blockchain

internal object RegisterCrossmintDeviceFailedLog : () -> Any? {
    override fun invoke(): Any? = "Failed to register Crossmint device"
}
