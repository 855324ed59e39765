/*
 * Captures a run's stdout and stderr at the same time and appends them, decoded as UTF-8, to one
 * output history. Two reader coroutines copy each stream into a bounded chunk channel and never
 * wait for space: bytes that don't fit are counted as dropped. One consumer decodes each stream
 * separately and appends the fragments in batches. start must run before cancelReaders, because it
 * is what sets readers.
 */
package com.altatix.runner.output

import com.altatix.runner.RunnerLimits
import com.altatix.runner.process.RunProcess
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

internal class OutputCapture(
    private val scope: CoroutineScope,
    private val histories: OutputHistories,
    private val history: OutputHistory,
    private val limits: RunnerLimits,
    private val now: () -> Long,
) {
    private class Chunk(
        val stream: String,
        val bytes: ByteArray,
        val dropped: Long,
        val at: Long,
        val end: Boolean = false,
    )

    // Capacity counted in chunks of at most 4 KiB each.
    private val intake = Channel<Chunk>(limits.intakeBytes / RunnerLimits.CHUNK_BYTES)
    /**
     * There is one slot per stream. trySend discards any extra messages.
     */
    private val failures = Channel<String>(2)
    private lateinit var readers: List<Job>

    fun start(process: RunProcess): Deferred<Unit> {
        readers = listOf(
            read("stdout", process.stdout),
            read("stderr", process.stderr),
        )
        /**
         * This result finishes only after both readers have ended and every queued chunk is
         * decoded. On any failure it cancels the channel and the readers, then rethrows.
         */
        return scope.async {
            try {
                val drain = async { consume() }
                readers.joinAll()
                // Each reader sends its end marker before its job completes, so closing here loses
                // no marker. Closing also lets consume's receiveCatching return null and stop.
                intake.close()
                drain.await()
            } catch (failure: Throwable) {
                intake.cancel()
                cancelReaders()
                throw failure
            }
            intake.cancel()
            cancelReaders()
        }
    }

    fun cancelReaders() {
        readers.forEach { it.cancel() }
    }

    fun failure(): String? = failures.tryReceive().getOrNull()

    private fun read(stream: String, input: InputStream) = scope.launch {
        var dropped = 0L
        var failure: Throwable? = null
        try {
            runInterruptible(Dispatchers.IO) {
                val buffer = ByteArray(RunnerLimits.CHUNK_BYTES)
                while (true) {
                    val length = input.read(buffer)
                    if (length < 0) break
                    if (length == 0) continue
                    val copy = buffer.copyOf(length)
                    // When the channel is full, the count carries forward. For example, two
                    // rejected 4096-byte reads make the next chunk that gets through carry
                    // dropped=8192.
                    if (intake.trySend(Chunk(stream, copy, dropped, now())).isSuccess) dropped = 0
                    else dropped += length
                }
            }
        } catch (e: Exception) {
            // A cancellation produces no failure message.
            if (e !is CancellationException) failures.trySend("Could not finish reading $stream.")
        } catch (e: Throwable) {
            // Errors that are not Exceptions are kept, then rethrown after the end marker is sent.
            failure = e
        } finally {
            // Always deliver an end marker carrying any bytes still counted as dropped.
            withContext(NonCancellable) { intake.send(Chunk(stream, ByteArray(0), dropped, now(), true)) }
        }
        failure?.let { throw it }
    }

    private suspend fun consume() {
        val decoders = mapOf("stdout" to Utf8Fragments(), "stderr" to Utf8Fragments())
        var first = intake.receiveCatching().getOrNull() ?: return
        while (true) {
            val fragments = mutableListOf<OutputFragment>()
            var footprint = 0
            var next: Chunk? = first
            var carried: Chunk? = null
            while (next != null) {
                val chunk = next
                val decoder = decoders.getValue(chunk.stream)
                if (chunk.dropped > 0) {
                    // The dropped count also adds what this stream's decoder.reset() returns,
                    // since decoding restarts after a gap.
                    fragments += OutputFragment(chunk.stream, chunk.at, dropped = chunk.dropped + decoder.reset())
                    // A dropped-bytes fragment is counted as a fixed 128 bytes.
                    footprint += 128
                }
                val text = decoder.decode(chunk.bytes, chunk.end)
                if (text.isNotEmpty()) {
                    val fragment = OutputFragment(chunk.stream, chunk.at, text = text)
                    fragments += fragment
                    footprint += fragment.bytes
                }
                next = intake.tryReceive().getOrNull()
                // Publish the batch early once it nears the size cap; the next chunk starts the following batch.
                if (footprint >= minOf(65_536, limits.historyBytes) - 12_288) {
                    // This chunk has already left the channel, so it is kept to start the next
                    // batch. With historyBytes at 100000, the threshold is 65536 - 12288 = 53248.
                    carried = next
                    break
                }
            }
            histories.append(history, fragments)
            // A null here means the channel is closed and drained, which ends consumption.
            first = carried ?: intake.receiveCatching().getOrNull() ?: return
        }
    }

}
