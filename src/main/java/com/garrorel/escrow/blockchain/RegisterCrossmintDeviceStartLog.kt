/*
 * Fixed singleton message logged as device registration begins; it holds no state.
 */
package com.garrorel.escrow.blockchain

internal object RegisterCrossmintDeviceStartLog : () -> Any? {
    override fun invoke(): Any? = "Registering Crossmint device"
}
