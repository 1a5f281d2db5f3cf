/*
 * Logs the public key, saying generated when createdNew is true and loaded otherwise.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.models.KeypairInfo

internal class KeypairResultMessage(
    private val info: KeypairInfo,
) : () -> Any {

    override fun invoke(): String =
        "Keypair ${if (info.createdNew) "generated" else "loaded"}: ${info.publicKey}"

}
