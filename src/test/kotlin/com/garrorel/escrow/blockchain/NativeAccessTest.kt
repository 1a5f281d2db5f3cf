/*
 * Drives the native layer below BlockchainServiceImpl. Requests built by CoralRequestBuilders go
 * straight to ProtobufUtils, and each answer comes back as a Result. CoralFFI and
 * NativeLibraryLoader are checked for how they find the native library: through the
 * jna.library.path system property, or by extracting a copy packed as a class path resource when
 * that property is absent.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.ffi.CoralFFI
import com.garrorel.escrow.blockchain.ffi.NativeLibraryLoader
import com.garrorel.escrow.blockchain.utils.ProtobufUtils
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NativeAccessTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `raw requests go through ProtobufUtils`() = runBlocking<Unit> {
        val key = TestKeys.create(dir.resolve("authority.json").toString())
        val config = CoralRequestBuilders.config("native-access-test", signerFilePath = key.storagePath)
        val credentials = CoralRequestBuilders.credentials(ByteArray(64), key.publicKey)

        // The mint's authority comes back as the key file's public key, so the config's signer
        // owns the new mint.
        val mint = ProtobufUtils.createMint(CoralRequestBuilders.generateMintRequest(config, credentials)).getOrThrow()
        assertEquals(key.publicKey, mint.mintAuthority)
        val ata = ProtobufUtils.createATA(
            CoralRequestBuilders.createAtaRequest(config, credentials, mint.mintPubkey, key.publicKey)
        ).getOrThrow()
        assertTrue(ata.ataPubkey.isNotBlank())

        // A mint the ledger does not know makes the native call refuse. ProtobufUtils turns that
        // refusal into a failed Result whose message begins with the native function name followed
        // by "failed".
        val refused = ProtobufUtils.createATA(
            CoralRequestBuilders.createAtaRequest(config, credentials, "UnknownMint", key.publicKey)
        )
        assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("coral_create_ata failed"))
    }

    @Test
    fun `the native library is found through jna library path`() {
        assertTrue(CoralFFI.isAvailable())
        val diagnostics = CoralFFI.getDiagnostics()
        // The diagnostics text echoes the property's value and reports whether the library file
        // exists there. Both lines must appear when the build sets jna.library.path.
        assertTrue(diagnostics.contains("System property (jna.library.path): ${System.getProperty("jna.library.path")}"))
        assertTrue(diagnostics.contains("File exists: true"))
    }

    @Test
    fun `a library packed in the JAR is extracted on the first load`() {
        val libDir = System.getProperty("jna.library.path")
        // The "Resource path: " line of the diagnostics names where the library is looked up as a
        // resource. The test rebuilds that layout under dir/jar and copies the built library in
        // under the same file name.
        val resourcePath = CoralFFI.getDiagnostics().lines().first { it.startsWith("Resource path: ") }
        val packed = dir.resolve("jar" + resourcePath.removePrefix("Resource path: "))
        Files.createDirectories(packed.parent)
        Files.copy(Path.of(libDir, packed.fileName.toString()), packed)

        // A class loader of its own gives a loader that has not loaded yet, with the packed library
        val classpath = listOf(NativeLibraryLoader::class.java, KotlinVersion::class.java)
            .map { it.protectionDomain.codeSource.location } + dir.resolve("jar").toUri().toURL()
        // Using the platform class loader as parent keeps the already loaded NativeLibraryLoader
        // out of reach. The class path holds only that class's code source, the Kotlin runtime and
        // the packed directory.
        URLClassLoader(classpath.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { jar ->
            val loader = jar.loadClass(NativeLibraryLoader::class.java.name)
            // Clearing the property forces the loader down the resource path. The finally block
            // restores the property so that later tests still find the library.
            System.clearProperty("jna.library.path")
            try {
                // NativeLibraryLoader is a Kotlin object, so its INSTANCE field is read
                // reflectively and load is invoked on it. load returns the directory it extracted
                // into, which then holds the library file and becomes the new jna.library.path.
                val path = loader.getMethod("load").invoke(loader.getField("INSTANCE").get(null)) as String
                assertTrue(File(path, packed.fileName.toString()).exists())
                assertEquals(path, System.getProperty("jna.library.path"))
            } finally {
                System.setProperty("jna.library.path", libDir)
            }
        }
    }
}
