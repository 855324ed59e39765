/*
 * Defines the two ways a command can fail: it could not be started, or it ran past its timeout.
 */
package com.altatix.process

import kotlin.time.Duration

/**
 * A checked exception, so callers may catch it apart from other errors.
 */
sealed class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The program is missing or could not be executed. */
    class NotStarted(program: String, cause: Throwable) : ProcessFailure("$program could not be started: ${cause.message}", cause)

    /** The command ran past its time limit; it and its children were killed. */
    class TimedOut(program: String, timeout: Duration) : ProcessFailure("$program did not finish within $timeout")
}
