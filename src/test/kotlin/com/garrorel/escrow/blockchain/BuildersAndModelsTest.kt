/*
 * Checks three pieces that need no ledger. The first is how CoralRequestBuilders.config picks the
 * signer for the generated CoralEscrow request. The others are the type name each SignerConfig
 * reports through toSignerType and the JSON form of RefundResult under kotlinx.serialization.
 */
package com.garrorel.escrow.blockchain

import com.garrorel.escrow.blockchain.builders.CoralRequestBuilders
import com.garrorel.escrow.blockchain.models.RefundResult
import com.garrorel.escrow.blockchain.models.SignerConfig
import coral.escrow.v1.CoralEscrow
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class BuildersAndModelsTest {
    @Test
    fun `config takes the first signer source in its order`() {
        // Given both a file path and an env var, the request carries the file path, so the file
        // source wins over the env var and the ledger index.
        val file = CoralRequestBuilders.config("rpc", signerFilePath = "key.json", signerEnvVar = "VAR", ledgerIndex = 1)
        assertEquals("key.json", file.signer.filePath)
        val crossmint = SignerConfig.Crossmint("key", "locator", "wallet", "admin")
        // A crossmint config also outranks a ledger index when both are passed.
        assertEquals(
            CoralEscrow.SignerConfig.SignerTypeCase.CROSSMINT,
            CoralRequestBuilders.config("rpc", crossmintConfig = crossmint, ledgerIndex = 1).signer.signerTypeCase
        )
        // With only ledgerIndex, the signer is a ledger one whose derivationIndex is that index, 3
        // here. With no source at all, the request has no signer set.
        assertEquals(3, CoralRequestBuilders.config("rpc", ledgerIndex = 3).signer.ledger.derivationIndex)
        assertFalse(CoralRequestBuilders.config("rpc").hasSigner())
    }

    @Test
    fun `signer configs name their type`() {
        assertEquals(
            listOf("file", "env", "crossmint", "ledger"),
            listOf(SignerConfig.File("k"), SignerConfig.Environment(), SignerConfig.Crossmint("a", "b", "c", "d"), SignerConfig.Ledger())
                .map { it.toSignerType() }
        )
    }

    @Test
    fun `models encode with kotlinx serialization`() {
        val refund = RefundResult("sig", 7L, 100L, "authority")
        val json = Json.encodeToString(RefundResult.serializer(), refund)
        // The expected text fixes the field names and their order, and the Long values encode as
        // bare JSON numbers. Decoding that string gives back an equal object.
        assertEquals("""{"signature":"sig","sessionId":7,"amountRefunded":100,"authority":"authority"}""", json)
        assertEquals(refund, Json.decodeFromString(RefundResult.serializer(), json))
    }
}
