package com.garrorel.escrow.blockchain.ffi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native library loader.
 * 
 * Resolution strategy:
 * 1. Extract from JAR resources (for standalone JAR distribution)
 * 2. Check system property jna.library.path (for explicit configuration)
 * 3. Look in development path (for local testing)
 * 4. Fallback to system library path
 */
object NativeLibraryLoader {
    private val loaded = AtomicBoolean(false)
    private const val LIBRARY_NAME = "coral_ffi"
    
    /**
     * Names must match the JAR layout, e.g. linux on amd64 gives
     * /native/linux-x86-64/libcoral_ffi.so.
     */
    data class Platform(
        val os: String,
        val arch: String,
        val libraryPrefix: String,
        val librarySuffix: String
    ) {
        val libraryFileName: String
            get() = "$libraryPrefix$LIBRARY_NAME$librarySuffix"
            
        val resourcePath: String
            get() = "/native/$os-$arch/$libraryFileName"
    }
    
    /**
     * Detect current platform and architecture
     */
    private fun detectPlatform(): Platform {
        val osName = System.getProperty("os.name").lowercase()
        val osArch = System.getProperty("os.arch").lowercase()
        
        val os = when {
            osName.contains("mac") || osName.contains("darwin") -> "darwin"
            osName.contains("win") -> "windows"
            osName.contains("linux") -> "linux"
            else -> throw UnsupportedOperationException("Unsupported OS: $osName")
        }
        
        // Unknown architectures pass through unchanged, so only a matching resource directory of
        // that name can be found.
        val arch = when (osArch) {
            "x86_64", "amd64" -> "x86-64"
            "aarch64", "arm64" -> "aarch64"
            else -> osArch // Pass through other architectures
        }
        
        val (prefix, suffix) = when (os) {
            "darwin" -> "lib" to ".dylib"
            "linux" -> "lib" to ".so"
            "windows" -> "" to ".dll"
            else -> throw UnsupportedOperationException("Unknown OS: $os")
        }
        
        return Platform(os, arch, prefix, suffix)
    }
    
    /**
     * Get the path where the native library should be loaded from
     */
    fun getLibraryPath(): String {
        // If already loaded, return the existing path
        if (loaded.get()) {
            // After load() has run, no new search takes place; an empty string means the system
            // library path.
            return System.getProperty("jna.library.path") ?: ""
        }
        
        // Try to extract from JAR resources first
        val jarPath = extractFromResources()
        // A JAR copy wins over jna.library.path and the development path, even when those are set.
        if (jarPath != null) {
            val libDir = File(jarPath).parent
            println("[NativeLibraryLoader] Using extracted library from JAR: $libDir")
            return libDir!!
        }
        
        // Check system property
        System.getProperty("jna.library.path")?.let { path ->
            if (path.isNotEmpty() && path != LIBRARY_NAME) {
                val libFile = File(path).resolve(detectPlatform().libraryFileName)
                if (libFile.exists()) {
                    println("[NativeLibraryLoader] Using library from system property: ${libFile.absolutePath}")
                    // Returns the directory, not the file; callers resolve the file name
                    // themselves.
                    return path
                }
            }
        }
        
        // Check development path
        val devPath = "../../coral_ffi/target/release"
        val devLib = File(devPath).resolve(detectPlatform().libraryFileName)
        if (devLib.exists()) {
            println("[NativeLibraryLoader] Using library from development path: ${devLib.absolutePath}")
            return devPath
        }
        
        // Fallback to system path
        println("[NativeLibraryLoader] Falling back to system library path")
        // Empty means no directory was found; load() then leaves jna.library.path untouched.
        return ""
    }
    
    /**
     * Extract native library from JAR resources to temporary directory.
     */
    private fun extractFromResources(): String? {
        val platform = detectPlatform()
        val resourcePath = platform.resourcePath
        
        // A missing resource is not an error; the caller moves on to the other locations.
        val resourceStream = NativeLibraryLoader::class.java.getResourceAsStream(resourcePath)
            ?: return null
        
        return try {
            // Create temp directory for this session
            val tempDir = Files.createTempDirectory("coral-ffi-").toFile()
            // deleteOnExit runs in reverse order of registration, so the file is removed before
            // its directory; a directory that is not empty is not deleted.
            tempDir.deleteOnExit()
            
            // Extract library to temp file
            val tempLib = File(tempDir, platform.libraryFileName)
            tempLib.deleteOnExit()
            
            // use closes the resource stream even when the copy fails.
            resourceStream.use { input ->
                Files.copy(input, tempLib.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            
            // Make executable on non-Windows systems
            if (platform.os != "windows") {
                tempLib.setExecutable(true)
            }
            
            tempLib.absolutePath
        } catch (e: Exception) {
            println("[NativeLibraryLoader] Failed to extract library from resources: ${e.message}")
            // Any extraction failure falls through to the next location instead of stopping the
            // load.
            null
        }
    }
    
    /**
     * Load the native library with fallback strategies.
     * Returns the path where the library should be loaded from.
     */
    @Synchronized
    fun load(): String {
        // Only the first caller searches and sets the property; concurrent callers wait for it,
        // and later callers read the property. The flag is set after the search, which it would
        // otherwise cut short.
        if (!loaded.get()) {
            val libPath = getLibraryPath()
            
            if (libPath.isNotEmpty()) {
                // Set the system property for JNA if we found a custom path
                System.setProperty("jna.library.path", libPath)
            }
            loaded.set(true)
            
            return libPath
        }
        
        // Already loaded, return current path
        return System.getProperty("jna.library.path") ?: ""
    }
    
    /**
     * Check if the native library is available on the current platform.
     */
    fun isAvailable(): Boolean {
        return try {
            // This may extract the library again to a new temp directory and logs the result as a
            // side effect.
            val path = getLibraryPath()
            if (path.isNotEmpty()) {
                val platform = detectPlatform()
                val libFile = File(path).resolve(platform.libraryFileName)
                libFile.exists()
            } else {
                // Try to find in resources
                val platform = detectPlatform()
                NativeLibraryLoader::class.java.getResource(platform.resourcePath) != null
            }
        } catch (e: Exception) {
            // Any failure, including an unsupported OS, counts as not available instead of
            // throwing.
            false
        }
    }
    
    /**
     * Get diagnostic information about library loading.
     */
    fun getDiagnostics(): String {
        val platform = detectPlatform()
        val sb = StringBuilder()
        
        sb.appendLine("Native Library Loader Diagnostics")
        sb.appendLine("==================================")
        sb.appendLine("Platform: ${platform.os}-${platform.arch}")
        sb.appendLine("Library file: ${platform.libraryFileName}")
        sb.appendLine("Resource path: ${platform.resourcePath}")
        sb.appendLine()
        
        // Check system property
        val systemProp = System.getProperty("jna.library.path")
        sb.appendLine("System property (jna.library.path): ${systemProp ?: "not set"}")
        // An empty property is shown as set, but no file check is done for it.
        systemProp?.takeIf { it.isNotEmpty() }?.let {
            val libFile = File(it).resolve(platform.libraryFileName)
            sb.appendLine("  - File exists: ${libFile.exists()}")
            if (libFile.exists()) {
                sb.appendLine("  - File size: ${libFile.length()} bytes")
            }
        }
        sb.appendLine()
        
        // Check JAR resources
        val resourceExists = NativeLibraryLoader::class.java.getResource(platform.resourcePath) != null
        sb.appendLine("JAR resource: ${if (resourceExists) "found" else "not found"}")
        sb.appendLine()
        
        // Check development path
        val devPath = "../../coral_ffi/target/release"
        val devLib = File(devPath).resolve(platform.libraryFileName)
        sb.appendLine("Development path: $devPath")
        sb.appendLine("  - File exists: ${devLib.exists()}")
        if (devLib.exists()) {
            sb.appendLine("  - Absolute path: ${devLib.absolutePath}")
            sb.appendLine("  - File size: ${devLib.length()} bytes")
        }
        
        return sb.toString()
    }
}
