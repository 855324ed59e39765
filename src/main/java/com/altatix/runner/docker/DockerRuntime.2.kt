package com.altatix.runner.docker

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.runner.RunnerException
import kotlin.time.Duration.Companion.seconds

/**
 * Shared runner for Docker's command-line client; its output is capped at 4 MiB.
 */
private val DOCKER: Processes = LocalProcesses(maxOutputBytes = 4 * 1024 * 1024)

/** The output of one `docker` command, or null when the binary is missing or the command failed. */
internal suspend fun dockerCommand(words: List<String>): String? {
    // The four-second limit covers the whole command; stderr is merged so a failure's message
    // lands in the same output.
    val answer = try {
        DOCKER.run(ProcessSpec(words, mergeErrors = true), 4.seconds)
    } catch (_: ProcessFailure.NotStarted) {
        // Docker is absent here.
        return null
    } catch (_: ProcessFailure.TimedOut) {
        // A hung daemon is reported as unavailable rather than read as an empty answer.
        throw RunnerException(503, "Docker did not answer within four seconds.")
    }
    // Truncated output cannot be read as a complete answer.
    if (answer.dropped > 0) {
        // Any dropped byte past the 4 MiB cap rejects the whole answer instead of parsing a
        // partial one.
        throw RunnerException(503, "Docker's container inventory is too large to read safely.")
    }
    // A failed command reads as no answer.
    return if (answer.ok) answer.output else null
}
