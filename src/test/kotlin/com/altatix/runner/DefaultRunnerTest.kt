/*
 * Drives the runner end to end with real shell processes. The tests cover saving, ordering and
 * deleting configurations per folder, run states and output paging, stopping process trees, and
 * groups. They also cover the active-run limit, debugger reports and instruments. Most tests close
 * their runner with use, while the limit test calls close itself to check what closing does. The
 * shared folder ws holds the configurations.
 */
package com.altatix.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DefaultRunnerTest {
    private val ws = folder()

    /**
     * A group launch that only lists member configuration ids, run from the folder root.
     */
    private fun group(name: String, vararg members: String) =
        RunConfigurationRequest(name, RunLaunch(mode = "group", members = members.toList()), ".")

    @Test
    fun `runners are saved, listed, reordered and deleted per folder`() = runBlocking {
        runner().use { r ->
            val a = r.save(ws, sh("a", "sleep 30"))
            val b = r.save(ws, sh("b", "true"))
            val g = r.save(ws, group("g", a.id, b.id))
            val other = folder()
            r.save(other, sh("elsewhere", "true"))

            // After the reorder, saving a2 over a's id keeps that id and a's new position 2.
            assertEquals(listOf(g.id, b.id, a.id), r.reorder(ws, listOf(g.id, b.id, a.id)).map { it.id })
            val renamed = r.save(ws, sh("a2", "sleep 30"), a.id)
            assertEquals(a.id to 2, renamed.id to renamed.position)
            assertEquals(listOf("g", "b", "a2"), r.configurations(ws).map { it.definition.name })
            // The unfiltered listing spans both folders: three configurations here and one
            // elsewhere.
            assertEquals(4, r.configurations().size)

            // An id from another folder is refused with 404, a group inside a group or a reorder
            // with foreign ids with 400, and deleting a configuration with an active run with 409.
            refused(404) { r.save(other, sh("a", "true"), a.id) }
            refused(400) { r.save(ws, group("nested", g.id)) }
            refused(400) { r.reorder(other, listOf(a.id)) }
            val run = r.start(a.id)
            refused(409) { r.delete(a.id) }
            r.stop(run.id)
            r.delete(a.id)
            refused(404) { r.delete(a.id) }
            // Once a is deleted it can neither be deleted again nor named in a new group, though g
            // still exists without it.
            refused(400) { r.save(ws, group("gone", a.id)) }
            assertEquals(listOf(g.id, b.id), r.configurations(ws).map { it.id })
        }
    }

    @Test
    fun `a run's states, output and end are reported`() = runBlocking {
        runner().use { r ->
            val ok = r.start(r.save(ws, sh("ok", "echo out", "echo err >&2")).id)
            // start returns before the process is running.
            assertEquals("starting", ok.state)
            assertEquals(listOf("exited", 0), r.ended(ok.id).let { listOf(it.state, it.exitCode) })
            val pages = r.follow(ok.id).toList()
            assertTrue(pages.last().closed)
            assertEquals(setOf("stdout" to "out\n", "stderr" to "err\n"), pages.flatMap { it.events }.map { it.stream to it.text }.toSet())
            // Paging one byte at a time gives one event and cursor 1, and closed is false because
            // more output follows.
            val first = r.output(ok.id, 0, maxBytes = 1)
            assertEquals(1 to 1L, first.events.size to first.next)
            assertEquals(false, first.closed)
            assertEquals(listOf(true, 2), r.outputStats(ok.id).let { listOf(it.completed, it.entries) })

            // A non-zero exit reads as failed, and the é shows that output is decoded as UTF-8.
            val bad = r.start(r.save(ws, sh("bad", "printf 'é\\n'", "exit 3")).id)
            assertEquals(listOf("failed", 3), r.ended(bad.id).let { listOf(it.state, it.exitCode) })
            assertEquals("é\n", r.text(bad.id))
            val missing = r.save(ws, RunConfigurationRequest("missing", RunLaunch(executable = "no-such-program-here"), "."))
            val lost = r.ended(r.start(missing.id).id)
            // A program that cannot start ends as launch_failed with a "not found" error.
            assertEquals("launch_failed", lost.state)
            assertTrue("not found" in lost.error!!)
            // Runs are listed newest first.
            assertEquals(listOf(lost.id, bad.id, ok.id), r.runs.value.map { it.id })
            assertEquals(lost, r.run(lost.id))
            refused(404) { r.run("nope") }
        }
    }

    @Test
    fun `stop ends the process tree, restart replaces the run, groups start and stop together`() = runBlocking {
        runner().use { r ->
            val long = r.save(ws, sh("long", "sleep 30 & sleep 30", "wait"))
            // Waiting for the running state makes the pid available; the loop below then waits
            // until both sleeps exist.
            val run = r.until(r.start(long.id).id) { it.state == "running" }
            val tree = ProcessHandle.of(run.pid!!).get()
            while (tree.descendants().count() < 2) Thread.sleep(20)
            val children = tree.descendants().toList()
            val stopped = r.stop(run.id)
            assertEquals("stopped" to "stop", stopped.state to stopped.reason)
            // Stopping kills the children too, and stopping an ended run returns the same result.
            assertTrue(children.none { it.isAlive })
            assertEquals(stopped, r.stop(run.id))

            val again = r.until(r.start(long.id).id) { it.state == "running" }
            // restart makes a new run and marks the old one stopped with reason restart.
            val next = r.restart(again.id)
            assertNotEquals(again.id, next.id)
            assertEquals("stopped" to "restart", r.run(again.id).let { it.state to it.reason })
            r.until(next.id) { it.state == "running" }
            // stopAll on a configuration touches only its active run.
            assertEquals(listOf(next.id), r.stopAll(long.id).map { it.id })

            val short = r.save(ws, sh("short", "sleep 30"))
            val g = r.save(ws, group("both", long.id, short.id))
            val started = r.startAll(g.id)
            // Group members start in member order, and starting the group again returns the active
            // runs instead of new ones.
            assertEquals(listOf(long.id, short.id), started.map { it.configurationId })
            assertEquals(started.map { it.id }, r.startAll(g.id).map { it.id })
            assertEquals(listOf("stopped", "stopped"), r.stopAll(g.id).map { it.state })
        }
    }

    @Test
    fun `extra environments, unsaved runs and the active-run limit`() = runBlocking {
        val r = runner(RunnerLimits(activeRuns = 3, graceMs = 2_000))
        val greet = r.save(ws, sh("greet", "echo \$GREETING", "sleep 30"))
        val run = r.startProfiled(greet.id, mapOf("GREETING" to "hello"))
        r.printed(run.id, "hello\n")
        // A configuration with an active run is refused a second one, with or without extra
        // variables.
        assertEquals("busy", refused(409) { r.startWith(greet.id, emptyMap(), "busy") })
        refused(409) { r.start(greet.id) }
        // An unsaved run's configuration id is built from its key, and the same key is refused
        // while that run is active.
        val unsaved = r.startUnsaved(ws, "k", sh("scratch", "sleep 30"))
        assertEquals("unsaved:k", unsaved.configurationId)
        refused(409) { r.startUnsaved(ws, "k", sh("scratch", "sleep 30")) }
        r.start(r.save(ws, sh("third", "sleep 30")).id)
        // greet, the unsaved run and third fill the limit of three, so a fourth start is refused
        // with 429.
        refused(429) { r.start(r.save(ws, sh("fourth", "true")).id) }
        val pid = r.run(run.id).pid!!
        // Closing the runner kills its processes and leaves every run stopped.
        r.close()
        assertEquals(false, ProcessHandle.of(pid).map { it.isAlive }.orElse(false))
        assertTrue(r.runs.value.all { it.state == "stopped" })
    }

    @Test
    fun `stats are sampled and a debugger's output and exit code are kept`() = runBlocking {
        runner().use { r ->
            val run = r.until(r.start(r.save(ws, sh("busy", "sleep 30")).id).id) { it.state == "running" }
            // Takes the first stats sample that counts a process.
            assertTrue(r.stats(run.id).first { it.processes > 0 }.processes >= 1)
            r.debugOutput(run.id, "stdout", "from the debugger\n")
            assertEquals("from the debugger\n", r.text(run.id))
            // A debugger's exit code 7 makes the run failed, just as a process's non-zero exit
            // does.
            r.debugEnded(run.id, 7)
            assertEquals(listOf("failed", 7), r.ended(run.id).let { listOf(it.state, it.exitCode) })
        }
    }

    @Test
    fun `instruments watch later saved runs through their probes`() = runBlocking {
        val seen = StringBuilder()
        val ended = mutableListOf<RunResponse>()
        var stopping = 0
        val instrument = object : RunInstrument {
            // savedRunsOnly keeps unsaved runs away from this instrument, as the plain run below
            // shows.
            override val savedRunsOnly = true
            override fun begin(configuration: RunConfigurationResponse, run: RunResponse) = object : RunProbe {
                // The probe's definition replaces the environment, which is how PROBED reaches the
                // shell.
                override val definition = configuration.definition.copy(env = mapOf("PROBED" to "yes"))
                override fun output(stream: String, text: String) { seen.append(text) }
                override suspend fun stopping() { stopping++ }
                override fun ended(run: RunResponse) { ended += run }
            }
        }
        runner().use { r ->
            r.register(instrument)
            // exec makes sleep replace the shell.
            val run = r.start(r.save(ws, sh("probed", "echo \$PROBED", "exec sleep 30")).id)
            r.printed(run.id, "yes\n")
            r.stop(run.id)
            val plain = r.ended(r.startUnsaved(ws, "u", sh("plain", "echo \$PROBED")).id)
            // Without a probe, PROBED is unset and echo prints an empty line.
            assertEquals("\n", r.text(plain.id))
            // The ended callback may come after stop returns, so the test waits up to 5 seconds
            // for it.
            withTimeout(5.seconds) { while (ended.isEmpty()) delay(20) }
            // The probe saw the output, was told once of stopping, and was told once of the end.
            assertEquals("yes\n" to 1, seen.toString() to stopping)
            assertEquals(listOf(run.id to "stopped"), ended.map { it.id to it.state })
        }
    }
}
