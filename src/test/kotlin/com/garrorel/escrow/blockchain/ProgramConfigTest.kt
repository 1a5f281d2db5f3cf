/*
 * Walks the program config through one ledger. The config is absent at first and is created once
 * by initProgramConfig with the caller as admin. updateProgramConfig then changes single fields,
 * and the config holds a mint allowlist that only the admin can extend.
 */
package com.garrorel.escrow.blockchain

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProgramConfigTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `config is initialised, updated and holds the mint allowlist`() = runBlocking<Unit> {
        val admin = TestKeys.fileSigned("program-config-test", dir.resolve("admin.json").toString())
        // A fresh ledger has no config, and getProgramConfig reports that as null inside a success
        // rather than as a failure.
        assertNull(admin.getProgramConfig().getOrThrow())

        val initial = admin.initProgramConfig(5_000L).getOrThrow()
        assertEquals(admin.authorityPubkey, initial.adminPubkey)
        assertFalse(initial.paused)
        // A second init on a ledger that already has a config fails.
        assertTrue(admin.initProgramConfig(5_000L).isFailure)

        // Updating only paused leaves maxSessionValue at its init value of 5_000, as the next
        // lines show.
        assertTrue(admin.updateProgramConfig(paused = true).getOrThrow().signature.isNotBlank())
        val paused = admin.getProgramConfig().getOrThrow()!!
        assertTrue(paused.paused)
        assertEquals(5_000L, paused.maxSessionValue)

        val mint = admin.createMint().getOrThrow().mintPubkey
        val other = admin.createMint().getOrThrow().mintPubkey
        admin.addAllowedMint(mint).getOrThrow()
        assertTrue(admin.isMintAllowed(mint).getOrThrow())
        assertFalse(admin.isMintAllowed(other).getOrThrow())

        // This uses the same ledger name with a different key file, so the stranger is not the
        // admin.
        val stranger = TestKeys.fileSigned("program-config-test", dir.resolve("stranger.json").toString())
        // The admin calls hand back the program's refusal unmapped
        assertTrue(stranger.updateProgramConfig(paused = false).exceptionOrNull()!!.message!!.contains("Unauthorized"))
        assertTrue(stranger.addAllowedMint(other).exceptionOrNull()!!.message!!.contains("Unauthorized"))
        // After both refused calls the state is unchanged: the config is still paused and other is
        // still not allowed.
        assertTrue(admin.getProgramConfig().getOrThrow()!!.paused)
        assertFalse(admin.isMintAllowed(other).getOrThrow())
    }
}
