/*
 * Supplies a fixed log line for a failed mint allowlist check.
 */
package com.garrorel.escrow.blockchain

internal object MintAllowlistFailedMessage : () -> Any {

    override fun invoke(): String = "Failed to check mint allowlist"

}
