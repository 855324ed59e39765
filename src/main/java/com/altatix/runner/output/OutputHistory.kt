package com.altatix.runner.output

import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import com.altatix.runner.RunnerLimits
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** One run's output; only [OutputHistories] writes it. */
class OutputHistory(val id: String, val sequence: Long, limits: RunnerLimits) {
    @Volatile var completed = false
    @Volatile var droppedBytes = 0L
    val log = Log(limits)

    /**
     * The retained fragments, each numbered one past the last; numbers never restart, so a reader's
     * `after` stays valid across [clear] and eviction.
     */
    class Log(private val limits: RunnerLimits) {
        class Stats(val bytes: Long, val entries: Int)
        private class Mark(val last: Long, val closed: Boolean)

        private val entries = ArrayDeque<Pair<Long, OutputFragment>>()
        private var bytes = 0L
        private var last = 0L
        private var closed = false
        private val mark = MutableStateFlow(Mark(0, false))

        /** [count] and [bytes] are the fragments' number and total [OutputFragment.bytes]. */
        @Synchronized fun append(fragments: List<OutputFragment>, count: Int, bytes: Int) {
            fragments.forEachIndexed { i, fragment -> entries.addLast(last + 1 + i to fragment) }
            last += count
            this.bytes += bytes
            // The oldest go first until both limits hold.
            while (entries.isNotEmpty() && (this.bytes > limits.historyBytes || entries.size > limits.historyEntries)) {
                this.bytes -= entries.removeFirst().second.bytes
            }
            changed()
        }

        @Synchronized fun stats() = Stats(bytes, entries.size)

        @Synchronized fun clear() {
            entries.clear()
            bytes = 0
            changed()
        }

        @Synchronized fun close() {
            closed = true
            changed()
        }

        /**
         * The fragments numbered after [after], up to [maxBytes] but at least one; `next` is the last
         * number read, and `closed` is set once the log is closed and nothing is left past it.
         */
        @Synchronized fun read(after: Long, maxBytes: Int): RunOutputResponse {
            val events = mutableListOf<RunOutputEvent>()
            var next = maxOf(after, entries.firstOrNull()?.first?.minus(1) ?: last)
            var size = 0L
            var dropped = 0L
            var taken = 0
            for ((number, fragment) in entries) {
                if (number <= after) continue
                if (taken > 0 && size + fragment.bytes > maxBytes) break
                if (fragment.text.isNotEmpty()) events += RunOutputEvent(fragment.stream, fragment.text, fragment.at)
                dropped += fragment.dropped
                size += fragment.bytes
                taken++
                next = number
            }
            return RunOutputResponse(events, next, closed && next >= last, dropped)
        }

        /**
         * Pages of at most [maxBytes] past [after], each read once a new fragment is added or the
         * log closes, ending with the page that has `closed` set.
         */
        fun pages(after: Long, maxBytes: Int): Flow<RunOutputResponse> = flow {
            var next = after
            do {
                mark.first { it.last > next || it.closed }
                val page = read(next, maxBytes)
                emit(page)
                next = page.next
            } while (!page.closed)
        }

        private fun changed() {
            mark.value = Mark(last, closed)
        }
    }
}
