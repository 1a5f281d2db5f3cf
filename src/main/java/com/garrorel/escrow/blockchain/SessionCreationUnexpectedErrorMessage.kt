/*
 * Lazily supplies the log text for an unexpected session creation error.
 */
package com.garrorel.escrow.blockchain

internal data object SessionCreationUnexpectedErrorMessage : () -> Any {
    override fun invoke(): Any = "Unexpected error creating session"
}
