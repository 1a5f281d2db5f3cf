/*
 * Lazily supplies the log text for an unexpected ATA creation error.
 */
package com.garrorel.escrow.blockchain

internal data object AtaCreationUnexpectedErrorMessage : () -> Any {
    override fun invoke(): Any = "Unexpected error creating ATA"
}
