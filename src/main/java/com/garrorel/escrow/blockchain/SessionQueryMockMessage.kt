/*
 * Supplies a fixed log line saying session queries return mock data.
 */
package com.garrorel.escrow.blockchain

internal object SessionQueryMockMessage : () -> Any {

    override fun invoke(): String = "Session query not yet implemented, returning mock data"

}
