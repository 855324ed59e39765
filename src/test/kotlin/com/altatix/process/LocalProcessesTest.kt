/*
 * Checks LocalProcesses against real sh commands: output capping, merged streams, a missing
 * program, and a timeout that must kill the whole process tree.
 */
package com.altatix.process

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

class LocalProcessesTest {
    @Test
    fun `output is kept up to the limit, the rest counted`() = runBlocking {
        val result = LocalProcesses(maxOutputBytes = 1000).run(ProcessSpec(listOf("sh", "-c", "head -c 5000 /dev/zero; echo oops >&2; exit 3")), 5.seconds)
        // 5000 bytes of stdout against a 1000-byte limit leave 1000 kept and 4000 counted as
        // dropped, and exit 3 makes ok false.
        assertEquals(listOf(false, 1000, 4000L), listOf(result.ok, result.output.length, result.dropped))
        val merged = LocalProcesses().call(ProcessSpec(listOf("sh", "-c", "echo out; echo err >&2"), mergeErrors = true), 5.seconds)
        assertEquals(listOf(true, "out\nerr\n"), listOf(merged.ok, merged.output))
    }

    @Test
    fun `a missing program does not start`() {
        assertFailsWith<ProcessFailure.NotStarted> { LocalProcesses().call(ProcessSpec(listOf("no-such-program-here")), 5.seconds) }
    }

    @Test
    fun `a command past its timeout is killed with its children`() {
        val pids = Files.createTempFile("pids", ".txt")
        assertFailsWith<ProcessFailure.TimedOut> {
            // The shell records its own pid ($$) and the background sleep's pid ($!), so both can
            // be checked after the timeout.
            LocalProcesses().call(ProcessSpec(listOf("sh", "-c", "sleep 30 & echo $$ $! > $pids; sleep 30")), 1.seconds)
        }
        val tree = Files.readString(pids).trim().split(" ").map { ProcessHandle.of(it.toLong()) }
        val deadline = System.nanoTime() + 5_000_000_000L
        // Polls for up to 5 seconds, since killed processes may take a moment to disappear.
        while (tree.any { it.isPresent && it.get().isAlive } && System.nanoTime() < deadline) Thread.sleep(50)
        assertEquals(2, tree.size)
        assertTrue(tree.none { it.isPresent && it.get().isAlive })
    }
}
