/*
 * Checks the read side of the service. getSession returns null for ids with no session. A session
 * that is found is cached, so repeat reads give the same object until clearCache. getCacheStats
 * reports size, expired and active counts. A second test calls Session.hasClaimed on a hand-built
 * Session.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.models.Session
import com.garrorel.escrow.blockchain.models.SessionAgent
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SessionQueryTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `sessions are answered for created ids and cached until cleared`() = runBlocking<Unit> {
        val service = TestKeys.fileSigned("session-query-test", dir.resolve("authority.json").toString())
        service.initProgramConfig(1_000_000L).getOrThrow()
        val mint = service.createMint().getOrThrow().mintPubkey
        service.addAllowedMint(mint).getOrThrow()
        val agents = listOf(CoralRequestBuilders.agent("researcher", 10L, service.authorityPubkey))
        val id = service.createSession(agents, mint, 5_000L).getOrThrow().sessionId

        // Neither a far-off id nor the id right after the created one has a session. These null
        // answers are not cached, so the cache size stays 0.
        assertNull(service.getSession(999999999999999L).getOrThrow())
        assertNull(service.getSession(5_001L).getOrThrow())
        assertEquals(0, service.getCacheStats()["size"])

        val session = service.getSession(id).getOrThrow()!!
        assertEquals(service.authorityPubkey, session.authority)
        // The second read returns the identical instance, served from the cache.
        assertSame(session, service.getSession(id).getOrThrow())
        // One entry that has not expired counts as active, so the counts are 1, 0, 1.
        assertEquals(mapOf("size" to 1, "expired" to 0, "active" to 1), service.getCacheStats())
        service.clearCache()
        assertEquals(0, service.getCacheStats()["size"])
        // After clearing, the same id is read afresh into a new object.
        assertNotSame(session, service.getSession(id).getOrThrow())

        assertFalse(service.checkClaimed(id, "researcher").getOrThrow())
        // checkClaimed on an id with no session answers false rather than failing.
        assertFalse(service.checkClaimed(5_001L, "researcher").getOrThrow())
        // Both finders answer with an empty list for this authority on this ledger.
        assertEquals(emptyList<Session>(), service.findSessionsByAuthority(service.authorityPubkey).getOrThrow())
        assertEquals(emptyList<Session>(), service.findSessionsByAgent(service.authorityPubkey).getOrThrow())
        assertTrue(service.isHealthy())
    }

    @Test
    fun `a claim is read at the agent's index`() {
        val agents = listOf(SessionAgent("a", 1L, "dev"), SessionAgent("b", 1L, "dev"))
        // claimedStates is positional: index 1 is true, so "b" has claimed and "a" has not. "c"
        // gets index -1 and falls back to false.
        val session = Session(1L, "auth", agents, 2L, 0L, listOf(false, true), true, 0L)
        assertFalse(session.hasClaimed("a"))
        assertTrue(session.hasClaimed("b"))
        assertFalse(session.hasClaimed("c"))
    }
}
