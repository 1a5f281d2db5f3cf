/*
 * Runs escrow sessions through creation, funding, claims and refund, and checks which
 * BlockchainError each broken rule maps to. All tests share one ledger and one service built once
 * in the companion. Each test takes a new session id from nextSessionId so that tests do not reuse
 * one. The pause test unpauses in a finally block so later tests do not run paused.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.models.BlockchainError
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionLifecycleTest {
    companion object {
        private val dir = Files.createTempDirectory("session-lifecycle-test")
        private val service = TestKeys.fileSigned("session-lifecycle-test", dir.resolve("authority.json").toString())
        /**
         * Ids start at 2_000 and grow by one per use, so 1_999 below is never a session.
         */
        private var nextSessionId = 2_000L

        // One ledger for the class: a config, an allowed mint and 1_000_000 tokens for the authority
        private val mint: String = runBlocking {
            service.initProgramConfig(10_000_000L).getOrThrow()
            val mint = service.createMint().getOrThrow().mintPubkey
            val ata = service.createATA(mint, service.authorityPubkey).getOrThrow()
            service.mintTo(mint, ata, 1_000_000L).getOrThrow()
            service.addAllowedMint(mint).getOrThrow()
            mint
        }
    }

    /**
     * The caps 1_000 and 2_000 add up to the session's totalCap of 3_000.
     */
    private val agents = listOf(
        CoralRequestBuilders.agent("researcher", 1_000L, service.authorityPubkey),
        CoralRequestBuilders.agent("coder", 2_000L, service.authorityPubkey)
    )

    private suspend fun newSession(): Long =
        service.createSession(agents, mint, nextSessionId++).getOrThrow().sessionId

    @Test
    fun `a session is created, funded, claimed from and refunded`() = runBlocking<Unit> {
        val created = service.createSession(agents, mint, nextSessionId++).getOrThrow()
        assertEquals(3_000L, created.totalCap)
        val id = created.sessionId
        val signatures = listOf(
            created.transactionHash,
            service.fundSession(id, 3_000L).getOrThrow().signature,
            service.submitClaim(id, "researcher", 1_000L).getOrThrow().signature,
            service.refundLeftover(id, mint).getOrThrow().signature
        )
        // Every signature is 86 to 88 characters long, and all four are distinct, so each step
        // produced its own transaction.
        assertTrue(signatures.all { it.length in 86..88 })
        assertEquals(4, signatures.toSet().size)
    }

    @Test
    fun `funds and claims follow the escrow rules`() = runBlocking<Unit> {
        val id = newSession()
        // 5_000_000 is under the config's 10_000_000 limit but above the 1_000_000 tokens the
        // authority holds, so it fails as InsufficientFunds. 20_000_000 is over the limit, so it
        // fails as InvalidAmount.
        assertInstanceOf(BlockchainError.InsufficientFunds::class.java, service.fundSession(id, 5_000_000L).exceptionOrNull())
        assertInstanceOf(BlockchainError.InvalidAmount::class.java, service.fundSession(id, 20_000_000L).exceptionOrNull())
        // An amount of zero is refused too, without pinning the error type.
        assertTrue(service.fundSession(id, 0L).isFailure)
        service.fundSession(id, 3_000L).getOrThrow()

        // A claim above the coder's cap of 2_000 is InvalidAmount. Exactly the cap goes through,
        // and any later claim by that agent is AlreadyClaimed whatever the amount.
        assertInstanceOf(BlockchainError.InvalidAmount::class.java, service.submitClaim(id, "coder", 2_001L).exceptionOrNull())
        service.submitClaim(id, "coder", 2_000L).getOrThrow()
        assertInstanceOf(BlockchainError.AlreadyClaimed::class.java, service.submitClaim(id, "coder", 1L).exceptionOrNull())
        assertInstanceOf(BlockchainError.AgentNotFound::class.java, service.submitClaim(id, "nobody", 1L).exceptionOrNull())
        assertInstanceOf(BlockchainError.SessionNotFound::class.java, service.submitClaim(1_999L, "coder", 1L).exceptionOrNull())
        // Refunding against a mint other than the session's own maps to ConfigurationError.
        assertInstanceOf(BlockchainError.ConfigurationError::class.java, service.refundLeftover(id, "OtherMint").exceptionOrNull())
    }

    @Test
    fun `every step fails while the program is paused`() = runBlocking<Unit> {
        val id = newSession()
        service.fundSession(id, 3_000L).getOrThrow()
        // The finally block unpauses even when an assertion fails, because the ledger is shared
        // with the other tests.
        service.updateProgramConfig(paused = true).getOrThrow()
        try {
            // While the program is paused, creation, funding and claims all map to
            // ConfigurationError.
            assertInstanceOf(BlockchainError.ConfigurationError::class.java, service.createSession(agents, mint, nextSessionId++).exceptionOrNull())
            assertInstanceOf(BlockchainError.ConfigurationError::class.java, service.fundSession(id, 1L).exceptionOrNull())
            assertInstanceOf(BlockchainError.ConfigurationError::class.java, service.submitClaim(id, "coder", 1L).exceptionOrNull())
        } finally {
            service.updateProgramConfig(paused = false).getOrThrow()
        }
    }

    @Test
    fun `agents, caps and session ids are checked before signing`() = runBlocking<Unit> {
        val tooMany = (1..17).map { CoralRequestBuilders.agent("agent$it", 1L, service.authorityPubkey) }
        val zeroCap = listOf(CoralRequestBuilders.agent("agent", 0L, service.authorityPubkey))
        // An empty list, 17 agents and a zero cap are each refused. nextSessionId is read but not
        // advanced here, since no session is created.
        for (badAgents in listOf(emptyList(), tooMany, zeroCap)) {
            assertTrue(service.createSession(badAgents, mint, nextSessionId).isFailure)
        }
        val id = newSession()
        // Creating a second session under an id that is already in use fails.
        assertTrue(service.createSession(agents, mint, id).isFailure)

        // The chain refuses a mint that is not allowed; the id is then free to use again
        val refusedId = nextSessionId++
        assertTrue(service.createSession(agents, "NotAllowedMint", refusedId).isFailure)
        assertEquals(refusedId, service.createSession(agents, mint, refusedId).getOrThrow().sessionId)
    }
}
