/*
 * Runs a command to completion on an IO thread. A daemon thread reads its output while the caller
 * waits. One deadline covers both the exit and the end of output. On a timeout, a start failure or
 * cancellation, the command and its descendants are killed and the error is rethrown.
 */
package com.altatix.process

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs commands on this machine, the program looked up on PATH. At most [maxOutputBytes] of output
 * are kept; the rest is counted in [ProcessResult.dropped]. Stderr is merged into the output when
 * the spec asks for it, else discarded.
 */
class LocalProcesses(private val maxOutputBytes: Int = 1024 * 1024) : Processes {

    // Waiting blocks a thread; cancellation interrupts it, which kills the command like a timeout.
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult =
        runInterruptible(Dispatchers.IO) { execute(spec, timeout) }

    private fun execute(spec: ProcessSpec, timeout: Duration): ProcessResult {
        // The program word is used in failure messages; an empty word list makes first() throw.
        val program = spec.words.first()
        // One deadline is shared by waitFor and join, so their waits together never exceed the
        // timeout.
        val deadline = System.nanoTime() + timeout.inWholeNanoseconds
        val builder = ProcessBuilder(spec.words)
        if (spec.mergeErrors) builder.redirectErrorStream(true) else builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = try {
            builder.start()
        } catch (error: IOException) {
            throw ProcessFailure.NotStarted(program, error)
        }
        val output = Capture(process.inputStream, maxOutputBytes)
        try {
            // Stdin is closed, so a command that reads input sees end-of-file instead of waiting.
            process.outputStream.close()
            output.start()
            // The limit covers the whole command: its exit and the end of its output, which a
            // child left running may hold open.
            val exited = process.waitFor(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
            // Rounding down can give 0 ms, and join(0) would wait forever, so at least 1 ms is
            // used.
            if (exited) output.join(TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).coerceAtLeast(1))
            // A reader thread that is still alive means the output stream is still open.
            if (!exited || output.isAlive) throw ProcessFailure.TimedOut(program, timeout)
            return ProcessResult(process.exitValue() == 0, output.text(), output.dropped)
        } catch (failure: Throwable) {
            // Any throwable, including the interrupt from cancellation, kills the process tree
            // before it propagates.
            kill(process)
            throw failure
        }
    }

    /** The children are listed before the command dies, while they are still its descendants. */
    private fun kill(process: Process) {
        val tree = ProcessTree.descendants(process.toHandle())
        process.destroyForcibly()
        tree.forEach { it.destroyForcibly() }
    }

    /** Reads a stream to its end on its own thread, keeping the first [limit] bytes. */
    private class Capture(private val stream: InputStream, private val limit: Int) : Thread("process output") {
        private val kept = ByteArrayOutputStream()
        /**
         * Written only by the capture thread and read after the join, once reading has finished.
         */
        var dropped = 0L
            private set

        init {
            // Daemon, so a reader stuck on an open stream never keeps the JVM running.
            isDaemon = true
        }

        override fun run() {
            val buffer = ByteArray(8192)
            stream.use {
                while (true) {
                    // A read error ends the capture as end-of-stream would.
                    val count = try { it.read(buffer) } catch (_: IOException) { -1 }
                    if (count < 0) break
                    // With limit 10, 8 bytes kept and a 5-byte read, 2 bytes are kept and 3
                    // dropped; once full, every byte is dropped.
                    val keep = minOf(count, limit - kept.size())
                    kept.write(buffer, 0, keep)
                    dropped += count - keep
                }
            }
        }

        fun text(): String = kept.toString(Charsets.UTF_8)
    }
}
