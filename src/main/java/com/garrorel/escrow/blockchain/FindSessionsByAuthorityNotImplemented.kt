/*
 * Supplies a fixed log line about querying sessions by authority.
 */
package com.garrorel.escrow.blockchain

internal object FindSessionsByAuthorityNotImplemented: () -> Any {

    override fun invoke(): String = "Session query by authority not yet implemented"

}
