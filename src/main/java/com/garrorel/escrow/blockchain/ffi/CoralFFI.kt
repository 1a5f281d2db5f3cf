/*
 * Binds the native coral_ffi library through JNA and hands out one initialized instance. On first
 * access, the lazy INSTANCE asks NativeLibraryLoader for a directory, which sets jna.library.path
 * when one is found. Native.load then binds this interface by library name, and coral_init runs
 * before the instance is returned. If loading fails with UnsatisfiedLinkError, the loader's
 * diagnostics go to stderr and the error is rethrown.
 */
package com.garrorel.escrow.blockchain.ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Every operation after coral_free follows one signature: an input byte array with its length and
 * a one-element-sized IntArray slot for an output length. Each returns a nullable Pointer.
 */
interface CoralFFI : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers build the instance
         * once. If the initializer throws, nothing is cached, and the next access retries the
         * whole load.
         */
        val INSTANCE: CoralFFI by lazy {
            // Print loading details if the jna.debug_load system property is set
            val debugLoad = System.getProperty("jna.debug_load") == "true"
            
            // load() must run before Native.load, because the jna.library.path property it may set
            // decides where JNA searches.
            try {
                // Resolve the library location through NativeLibraryLoader
                val libPath = NativeLibraryLoader.load()
                
                if (debugLoad) {
                    println("=== Coral FFI Library Loading ===")
                    println(NativeLibraryLoader.getDiagnostics())
                    println("Library path resolved to: $libPath")
                }
                
                // Verify library is available before trying to load
                if (!NativeLibraryLoader.isAvailable() && libPath.isEmpty()) {
                    // The load is abandoned only when the library is not available and no
                    // directory was resolved. For example, a non-empty libPath lets loading
                    // proceed even if isAvailable() returns false.
                    throw UnsatisfiedLinkError(
                        "coral_ffi library not found. Please ensure either:\n" +
                        "1. The library is in your system path, or\n" +
                        "2. jna.library.path system property is set, or\n" +
                        "3. You're using the distributed JAR with embedded libraries"
                    )
                }
                
                // Load the library - JNA will use jna.library.path if set
                val instance = Native.load("coral_ffi", CoralFFI::class.java)
                // coral_init runs once per successfully built instance, before any caller can
                // reach the instance.
                instance.coral_init()
                
                if (debugLoad) {
                    println("coral_ffi library initialized successfully")
                }
                
                instance
            } catch (e: UnsatisfiedLinkError) {
                // Only UnsatisfiedLinkError is caught here, including the one thrown above. An
                // UnsupportedOperationException from platform detection propagates without
                // diagnostics.
                System.err.println("Failed to load coral_ffi library")
                System.err.println(NativeLibraryLoader.getDiagnostics())
                throw e
            }
        }
        
        /**
         * Check if the native library is available on the system.
         */
        fun isAvailable(): Boolean = NativeLibraryLoader.isAvailable()
        
        /**
         * Get diagnostic information about library loading.
         */
        fun getDiagnostics(): String = NativeLibraryLoader.getDiagnostics()
    }

    // Utility functions
    fun coral_init()
    fun coral_free(ptr: Pointer)

    // Session management
    fun coral_create_session(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_deposit_funds(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_claim(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_refund_leftover(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    
    // Mint operations
    fun coral_generate_mint(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_create_ata(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_mint_to(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_get_pubkey_from_config(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    
    // CrossMint operations
    fun coral_register_crossmint_device(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_create_crossmint_wallet(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_get_crossmint_wallet(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    
    // Program config operations
    fun coral_init_program_config(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_update_program_config(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_add_allowed_mint(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_get_program_config(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    fun coral_check_mint_allowed(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
    
    // Local keypair operations
    fun coral_generate_keypair(inputData: ByteArray, inputLen: Int, outputLen: IntArray): Pointer?
}
