/*
 * Lazily supplies the log text naming the authority whose sessions are searched.
 */
package com.garrorel.escrow.blockchain

internal data class FindSessionsByAuthorityMessage(
    private val authorityPubkey: String,
) : () -> Any {
    override fun invoke(): Any = "Finding sessions for authority: $authorityPubkey"
}
