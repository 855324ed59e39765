/*
 * Tests the model-backed advisor through DefaultRunner against a local HTTP server, started once
 * for the class from stubs/ai_server.py on a free port. Each test rewrites a Makefile with an
 * "all" target that has no recipe, an "up" target that cds into a missing folder, and 26 echo
 * targets. It then calls discover, draft or ask with the Makefile as the only listed file.
 * Failures are checked by the status of RunnerException or the code of AiFailure.
 */
package com.altatix.runner.ai

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.DefaultRunner
import com.altatix.runner.RunnerException
import com.altatix.runner.configuration.MemoryRunConfigurationStore
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

class ModelRunAdvisorTest {
    companion object {
        /**
         * Binds port 0 to learn a free port and then closes it. The port is only known free at
         * that moment.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }
        /**
         * Chosen once for the whole class; the server and every test share it.
         */
        private val port = freePort()
        private lateinit var server: Process

        @JvmStatic @BeforeAll
        fun start() {
            // Stderr is discarded, but stdout is kept so its first line can be read.
            server = ProcessBuilder("python3", "stubs/ai_server.py", "$port").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // readLine blocks until the server writes its first line, so no test connects before
            // it listens.
            server.inputReader().readLine() // "listening on <port>"
        }

        @JvmStatic @AfterAll
        fun stop() {
            server.destroy()
            // Waits for the process to exit, so it is gone before the next test class runs.
            server.waitFor()
        }
    }

    @TempDir lateinit var dir: Path
    private val files = listOf("Makefile")

    /**
     * Rewrites the Makefile, builds a runner on an in-memory store with the given AI settings, and
     * runs block on it. use closes the runner afterwards.
     */
    private fun jobs(url: String = "http://127.0.0.1:$port/v1", model: String = "stub", block: suspend DefaultRunner.() -> Unit) {
        // Targets t1 to t26 each echo their own name, 28 targets in all with "all" and "up".
        Files.writeString(dir.resolve("Makefile"), "all: t1\nup:\n\tcd gone && ls\n" + (1..26).joinToString("") { "t$it:\n\techo t$it\n" })
        DefaultRunner(MemoryRunConfigurationStore(), ModelRunAdvisor(AiModels(AiSettings(url, model, "key")))).use { runBlocking { it.block() } }
    }

    private fun echo(name: String) = RunConfigurationRequest(name, RunLaunch(executable = "echo", args = listOf(name)), ".")

    @Test
    fun `discover keeps the model's new runners that start inside the project, at most 24`() = jobs {
        // Saved first, so discover must leave t2 out.
        save(dir, echo("t2"))
        val found = discover(dir, files)
        // "all" has no recipe (so no command), "up" starts in a folder the project lacks, t2 is saved already.
        assertEquals(listOf("t1") + (3..25).map { "t$it" }, found.map { it.definition.name })
        // The model's runner for t1 matches a plain echo configuration, marked with the "ai"
        // toolchain.
        assertEquals(echo("t1").copy(toolchain = "ai"), found.first().definition)
        assertEquals("target t1 in Makefile", found.first().reason)
    }

    @Test
    fun `draft runs the asked words, refuses blank or long requests and answers that are no runner`() = jobs {
        // Surrounding spaces are trimmed, and the words run through sh -c in the project root.
        val drafted = draft(dir, files, " echo hi | tr a-z A-Z ")
        assertEquals(RunLaunch(executable = "sh", args = listOf("-c", "echo hi | tr a-z A-Z")), drafted.launch)
        assertEquals(".", drafted.cwd)
        assertEquals(400, assertFailsWith<RunnerException> { draft(dir, files, "  ") }.status)
        // 4001 characters is over the allowed length, so it is refused like a blank request.
        assertEquals(400, assertFailsWith<RunnerException> { draft(dir, files, "x".repeat(4001)) }.status)
        // Not shell the stand-in can read: it answers in prose.
        assertEquals(502, assertFailsWith<RunnerException> { draft(dir, files, "echo 'unclosed") }.status)
    }

    @Test
    fun `ask answers over the form and fills it when asked`() = jobs {
        // The form carries env, which the filled runner must keep.
        val form = echo("web").copy(cwd = ".", env = mapOf("PORT" to "8080"))
        val filled = ask(dir, files, RunAskRequest("Please fill the form to run `make t1`", form = form))
        assertEquals("This runner runs `make t1` in `.`.", filled.answer)
        // Only launch and toolchain change when the form is filled; name, cwd and env stay as
        // given.
        assertEquals(form.copy(launch = RunLaunch(executable = "sh", args = listOf("-c", "make t1")), toolchain = "ai"), filled.runner)
        val told = ask(dir, files, RunAskRequest("What does it run?", form = form))
        assertEquals("The runner web runs `echo web` in `.`.", told.answer)
        // A plain question gets an answer and no runner.
        assertNull(told.runner)
    }

    @Test
    fun `without settings each job is off, and an unreachable server fails naming the purpose`() {
        // With an empty url and model, every job fails with AI_OFF.
        jobs(url = "", model = "") {
            for (job in listOf<suspend () -> Any>({ discover(dir, files) }, { draft(dir, files, "ls") }, { ask(dir, files, RunAskRequest("?")) })) {
                assertEquals("AI_OFF", assertFailsWith<AiFailure> { job() }.code)
            }
        }
        // A free port with nothing listening, so the request cannot connect. The failure names the
        // job, "runner-draft".
        jobs(url = "http://127.0.0.1:${freePort()}/v1") {
            val failure = assertFailsWith<AiFailure> { draft(dir, files, "ls") }
            assertEquals("AI_FAILED", failure.code)
            assertTrue("runner-draft" in failure.message, failure.message)
        }
    }
}
