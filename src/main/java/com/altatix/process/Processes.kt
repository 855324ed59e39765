/*
 * Defines the contract for running short commands, their result, and a blocking wrapper.
 */
package com.altatix.process

import kotlin.time.Duration
import kotlinx.coroutines.runBlocking

/** Runs short commands to completion and hands back their output. */
interface Processes {
    /**
     * May throw ProcessFailure when the command cannot start or times out.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** [ok] when the exit code is 0; [dropped] counts the output bytes past the kept limit. */
data class ProcessResult(val ok: Boolean, val output: String, val dropped: Long)

/** The blocking form of [Processes.run], for callers already on a thread they may block. */
fun Processes.call(spec: ProcessSpec, timeout: Duration): ProcessResult = runBlocking { run(spec, timeout) }
