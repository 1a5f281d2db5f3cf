/*
 * Lazily supplies the log text for the unsupported agent session query.
 */
package com.garrorel.escrow.blockchain

internal data object AgentSessionQueryUnsupportedMessage : () -> Any {
    override fun invoke(): Any = "Session query by agent not yet implemented"
}
