/*
 * Serializable key pair record: public key, storage path, and whether it was newly created.
 */
package com.garrorel.escrow.blockchain.models

import kotlinx.serialization.Serializable

@Serializable
data class KeypairInfo(
    val publicKey: String,
    val storagePath: String,
    val createdNew: Boolean
)
