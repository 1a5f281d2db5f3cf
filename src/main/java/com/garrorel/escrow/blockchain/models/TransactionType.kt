/*
 * Lists the escrow session operations a transaction can perform.
 */
package com.garrorel.escrow.blockchain.models

enum class TransactionType {
    CREATE_SESSION,
    FUND_SESSION,
    SUBMIT_CLAIM,
    REFUND_SESSION
}
