/*
 * Fixed message that submitClaim logs together with any exception it catches.
 */
package com.garrorel.escrow.blockchain

internal object SubmitClaimUnexpectedErrorLog : () -> Any? {
    override fun invoke(): Any? = "Unexpected error submitting claim"
}
