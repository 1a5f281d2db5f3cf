/*
 * Fixed message supplier, a singleton object because it holds no state.
 */
package com.garrorel.escrow.blockchain

internal object DeviceAlreadyRegisteredLog : () -> Any? {
    override fun invoke(): Any? = "Device already registered"
}
