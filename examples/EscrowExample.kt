package com.garrorel.escrow.examples

import com.garrorel.escrow.blockchain.BlockchainServiceImpl
import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.models.SignerConfig
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/**
 * Runs each job of BlockchainServiceImpl once and prints one line a step with its result.
 *
 * Arguments: the authority's key file (default examples/authority.json, a throwaway key for the
 * local stand-in) and the RPC URL (default http://localhost:8899; the coral_ffi stand-in keys its
 * in-memory ledger by it and contacts nothing).
 */
fun main(args: Array<String>) = runBlocking {
    val keyPath = args.getOrElse(0) { "examples/authority.json" }
    val rpcUrl = args.getOrElse(1) { "http://localhost:8899" }

    val service = BlockchainServiceImpl(rpcUrl, signerConfig = SignerConfig.File(keyPath))
    val authority = service.authorityPubkey
    println("authority: $authority")

    // Init where this ledger has no program config yet, else show the one it has
    val existing = service.getProgramConfig()
    // A failed lookup also lands here, so init then prints its own failure rather than the
    // lookup's.
    if (existing.getOrNull() == null) {
        // 1_000_000_000 is above the 300_000_000 session built below, so that session stays within
        // the cap.
        show("initProgramConfig", service.initProgramConfig(maxSessionValue = 1_000_000_000L))
    } else {
        show("getProgramConfig", existing)
    }

    // show gives null on failure; every later step needs the mint, so the run stops here.
    val mint = show("createMint", service.createMint())?.mintPubkey ?: return@runBlocking
    val ata = show("createATA", service.createATA(mint, authority)) ?: return@runBlocking
    // 500_000_000 covers the 300_000_000 the session is funded with.
    show("mintTo", service.mintTo(mint, ata, 500_000_000L))
    show("addAllowedMint", service.addAllowedMint(mint))
    show("isMintAllowed", service.isMintAllowed(mint))

    val agents = listOf(
        CoralRequestBuilders.agent("researcher", 100_000_000L, authority),
        CoralRequestBuilders.agent("coder", 200_000_000L, authority)
    )
    val sessionId = show("createSession", service.createSession(agents, mint))?.sessionId ?: return@runBlocking
    // 300_000_000 is the two agent caps together: 100_000_000 + 200_000_000.
    show("fundSession", service.fundSession(sessionId, 300_000_000L))
    // Expected to print a failure, since a zero fund is refused.
    show("fundSession with amount 0", service.fundSession(sessionId, 0L))
    show("getSession", service.getSession(sessionId))
    show("submitClaim", service.submitClaim(sessionId, "researcher", 100_000_000L))
    show("checkClaimed", service.checkClaimed(sessionId, "researcher"))
    show("refundLeftover", service.refundLeftover(sessionId, mint))
    show("updateProgramConfig", service.updateProgramConfig(maxSessionValue = 2_000_000_000L))

    // A new temp directory each run, so generateKeypair makes a key instead of loading one.
    val keyFile = Files.createTempDirectory("escrow-example").resolve("device.json")
    show("generateKeypair", service.generateKeypair(keyFile.toString()))
    // With a File signer this prints null, as there is no device to register.
    show("registerCrossmintDevice", service.registerCrossmintDevice())
    println("isHealthy: ${service.isHealthy()}")
    println("getCacheStats: ${service.getCacheStats()}")
}

/**
 * Prints the step's value, or its failure, and hands the value on
 */
private fun <T> show(step: String, result: Result<T>): T? {
    println("$step: ${result.fold({ it.toString() }, { "failed: $it" })}")
    return result.getOrNull()
}
