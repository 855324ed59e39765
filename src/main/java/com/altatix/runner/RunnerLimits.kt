/*
 * Holds the runner's numeric bounds with their defaults; init checks them with require, so any
 * out-of-range value throws IllegalArgumentException at construction.
 */
package com.altatix.runner

/** Resource bounds for the runner. */
data class RunnerLimits(
    val activeRuns: Int = 8,
    val dockerObservers: Int = 32,
    val completedRuns: Int = 50,
    val intakeBytes: Int = 1024 * 1024,
    val historyBytes: Int = 8 * 1024 * 1024,
    val totalHistoryBytes: Long = 64L * 1024 * 1024,
    val historyEntries: Int = 4_096,
    val graceMs: Long = 5_000,
    val forceMs: Long = 3_000,
    val drainMs: Long = 2_000,
    val buildTurnMs: Long = 5 * 60_000L,
) {
    companion object {
        const val CHUNK_BYTES = 4_096
    }

    init {
        require(
            activeRuns in 1..64 &&
                dockerObservers in 1..128 &&
                completedRuns in 1..1_000,
        )
        // With CHUNK_BYTES at 4,096, intakeBytes must be at least 4,096 and historyBytes at least
        // 32,768, and totalHistoryBytes cannot be smaller than historyBytes.
        require(
            intakeBytes >= CHUNK_BYTES && historyBytes >= 8 * CHUNK_BYTES &&
                totalHistoryBytes >= historyBytes,
        )
        require(historyEntries > 0 && graceMs > 0 && forceMs > 0 && drainMs > 0 && buildTurnMs > 0)
    }
}
