/*
 * A log message function that produces nothing; invoking it only returns Unit.
 */
package com.garrorel.escrow.blockchain

internal object NoOpLogMessage: () -> Unit {

    override fun invoke() {
        // do nothing
    }

}
