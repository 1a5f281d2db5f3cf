package com.garrorel.escrow.blockchain.models

/**
 * Signer configuration for the available signing providers.
 */
sealed class SignerConfig {
    /**
     * Private key from a keypair file
     * @param path Path to the keypair file
     */
    data class File(val path: String) : SignerConfig()

    /**
     * Environment variable for the private key
     * @param varName Name of the env variable (default: CORAL_WALLET_KEY)
     */
    data class Environment(val varName: String = "CORAL_WALLET_KEY") : SignerConfig()

    /**
     * Crossmint wallet
     * @param apiKey Crossmint API key
     * @param walletLocator Crossmint wallet locator
     * @param walletAddress The wallet address
     * @param adminSignerLocator Admin signer locator
     * @param deviceKeypairPath Storage path for the device keypair
     * @param deviceSignerLocator Registered device signer locator
     * @param deviceRegistered Whether the device has been registered with Crossmint
     * @param testMode Whether the wallet is in test mode
     * @param adminKeypairPath Storage path for the admin keypair
     */
    data class Crossmint(
        val apiKey: String,
        val walletLocator: String,
        val walletAddress: String,
        val adminSignerLocator: String,
        val deviceKeypairPath: String? = null,
        val deviceSignerLocator: String? = null,
        val deviceRegistered: Boolean = false,
        val testMode: Boolean = false,
        val adminKeypairPath: String? = null,
    ) : SignerConfig()

    /**
     * Hardware wallet (Ledger)
     * @param derivationIndex Derivation index
     */
    data class Ledger(val derivationIndex: Int = 0) : SignerConfig()

    /**
     * Get the signer type string for storage
     */
    fun toSignerType(): String = when (this) {
        is File -> "file"
        is Environment -> "env"
        is Crossmint -> "crossmint"
        is Ledger -> "ledger"
    }
}
