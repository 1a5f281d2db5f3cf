/*
 * Fixed message stating that registration is skipped for this kind of signer.
 */
package com.garrorel.escrow.blockchain

internal object NotCrossmintSignerLog : () -> Any? {
    override fun invoke(): Any? = "Not a Crossmint signer, registration not needed"
}
