/*
 * Lazily supplies the log text giving the agent count and mint used for a new session.
 */
package com.garrorel.escrow.blockchain

import coral.escrow.v1.CoralEscrow

internal data class SessionCreatingMessage(
    private val agents: List<CoralEscrow.AgentConfig>,
    private val mintPubkey: String,
) : () -> Any {
    override fun invoke(): Any = "Creating session with ${agents.size} agents, mint: $mintPubkey"
}
