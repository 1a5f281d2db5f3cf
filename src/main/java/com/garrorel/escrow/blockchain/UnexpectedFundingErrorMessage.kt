/*
 * Supplies a fixed log line for unexpected errors while funding a session.
 */
package com.garrorel.escrow.blockchain

internal object UnexpectedFundingErrorMessage: () -> Any {

    override fun invoke(): String = "Unexpected error funding session"

}
