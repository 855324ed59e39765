/*
 * Tests the UTF-8 decoder and the output history log. The decoder holds incomplete byte sequences
 * back across chunks and replaces bytes that can never decode. The log numbers its entries, pages
 * through them, clears them, trims them to its limits and closes.
 */
package com.altatix.runner.output

import com.altatix.runner.RunnerLimits
import kotlin.test.Test
import kotlin.test.assertEquals

class OutputTest {
    /**
     * Ints in, so bytes above 0x7f can be written as hex without casts.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `utf-8 decoding keeps split sequences, replaces malformed bytes and counts what reset drops`() {
        val decoder = Utf8Fragments()
        // 0xc3 starts a two-byte sequence, so it is held back and nothing is emitted yet.
        assertEquals("", decoder.decode(bytes(0xc3), false))
        // 0xa9 completes é. 0xe2 0x82 start a three-byte sequence and are held.
        assertEquals("é", decoder.decode(bytes(0xa9, 0xe2, 0x82), false))
        assertEquals("€", decoder.decode(bytes(0xac), false))
        // 0xff starts no sequence, so it becomes U+FFFD, and "a" decodes as usual.
        assertEquals("\uFFFDa", decoder.decode(bytes(0xff, 'a'.code), false))
        // End of input flushes the lone lead byte as a single replacement.
        assertEquals("\uFFFD", decoder.decode(bytes(0xe2), true))
        assertEquals("", decoder.decode(bytes(0xf0, 0x9f, 0x98), false))
        // Reset drops the three held bytes of the unfinished four-byte sequence and returns their
        // count.
        assertEquals(3L, decoder.reset())
        assertEquals("b", decoder.decode(bytes('b'.code), false))
    }

    @Test
    fun `the history numbers on past clear and drops the oldest past its limits`() {
        // At most 3 entries and 32768 bytes are kept.
        val log = OutputHistory("run", 1, RunnerLimits(historyBytes = 8 * 4096, historyEntries = 3)).log
        fun add(vararg texts: String) = texts.map { OutputFragment("stdout", 0, it) }.let { log.append(it, it.size, it.sumOf(OutputFragment::bytes)) }
        fun read(after: Long, max: Int = 1 shl 20) = log.read(after, max).let { page -> page.events.map { it.text } to page.next }

        add("a", "b")
        add("c", "d")
        // Numbers run 1 to 4 from a to d. The entry cap drops a, and next is 4, the last number
        // read.
        assertEquals(listOf("b", "c", "d") to 4L, read(0))
        // With max 1, one event comes back, and next 2 points at it.
        assertEquals(listOf("b") to 2L, read(0, 1))
        log.clear()
        add("e")
        // Clear keeps the numbering: e is entry 5, and reading after 3 finds only it.
        assertEquals(listOf("e") to 5L, read(3))
        add("x".repeat(16_000))
        add("y".repeat(16_000))
        // After the two large entries, only the newest one fits within the limits.
        assertEquals(1, log.stats().entries)
        // The numbers go e 5, x 6, y 7, so next is 7.
        assertEquals(listOf("y".repeat(16_000)) to 7L, read(0))
        assertEquals(false, log.read(7, 1).closed)
        log.close()
        // The closed flag is set only after close, even for a read past the end.
        assertEquals(true, log.read(7, 1).closed)
    }
}
