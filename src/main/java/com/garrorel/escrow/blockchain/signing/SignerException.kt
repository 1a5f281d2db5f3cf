package com.garrorel.escrow.blockchain.signing

/**
 * Thrown when the native signer gives no usable answer or the signer config cannot be used.
 */
class SignerException(message: String) : Exception(message)
