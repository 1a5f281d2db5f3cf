/*
 * Lazily supplies the log text naming the agent whose sessions are searched.
 */
package com.garrorel.escrow.blockchain

internal data class FindSessionsByAgentMessage(
    private val agentPubkey: String,
) : () -> Any {
    override fun invoke(): Any = "Finding sessions for agent: $agentPubkey"
}
