/*
 * Shared helpers for the runner tests. They build a DefaultRunner over a SQLite store in a fresh
 * temp folder, make temp workspaces and project views, and wait on a runner's runs or output.
 * Every wait is bounded by a 15-second timeout, so a state that never comes fails the test instead
 * of hanging it. The until helper collects the runner's runs flow; printed polls output.
 */
package com.altatix.runner

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.projectmodel.FolderView
import com.altatix.runner.ai.ModelRunAdvisor
import com.altatix.runner.configuration.ConfigurationValidation
import com.altatix.runner.configuration.SqliteRunConfigurationStore
import com.altatix.runner.docker.DockerRuntime
import com.altatix.runner.process.LocalRunLauncher
import com.altatix.runner.toolchain.RunToolchains
import com.altatix.runner.toolchain.Shell
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** A runner as the library's caller makes one, on a store in a temp folder. */
fun runner(limits: RunnerLimits = RunnerLimits(graceMs = 2_000), docker: DockerRuntime = DockerRuntime()) = DefaultRunner(
    SqliteRunConfigurationStore.open(Files.createTempDirectory("runner-data")),
    ModelRunAdvisor(AiModels(AiSettings("", "", ""))),
    LocalRunLauncher(),
    RunToolchains.default(),
    docker,
    limits,
)

/**
 * toRealPath resolves symlinks in the temp path, so it compares equal to other resolved paths.
 */
fun folder(): Path = Files.createTempDirectory("workspace").toRealPath()

/** A project folder holding [files], each a path and its text. */
fun project(vararg files: Pair<String, String>): FolderView {
    val dir = Files.createTempDirectory("project")
    // Parent folders are created first, so nested paths such as "a/b/c" work. The view lists
    // exactly the given paths.
    for ((path, text) in files) dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)
    return FolderView(dir, files.map { it.first })
}

/** A suggestion as its folder and the command it runs. */
fun line(it: RunSuggestionResponse) = "${it.definition.cwd}: ${ConfigurationValidation.command(it.definition).joinToString(" ")}"

/**
 * A configuration that runs the given lines through Shell.script, with cwd relative to the folder.
 */
fun sh(name: String, vararg lines: String, cwd: String = ".") = RunConfigurationRequest(name, Shell.script(*lines), cwd)

/** Waits until the run's response in `runs` matches. */
suspend fun DefaultRunner.until(id: String, test: (RunResponse) -> Boolean): RunResponse =
    withTimeout(15.seconds) { runs.first { list -> list.any { it.id == id && test(it) } }.first { it.id == id } }

/**
 * A run counts as ended once endedAt is set, whatever its state.
 */
suspend fun DefaultRunner.ended(id: String) = until(id) { it.endedAt != null }

/**
 * Joins the text of every output event in order, with no separators.
 */
suspend fun DefaultRunner.text(id: String) = output(id).events.joinToString("") { it.text }

/**
 * Polls every 50 ms. It throws a timeout after 15 seconds if the text never appears.
 */
suspend fun DefaultRunner.printed(id: String, text: String) = withTimeout(15.seconds) {
    while (text !in text(id)) kotlinx.coroutines.delay(50)
}

/**
 * Fails if block throws no RunnerException or one with another status. The message is also the
 * assertion text, and it is returned for further checks.
 */
suspend fun refused(status: Int, block: suspend () -> Unit): String {
    val failure = assertFailsWith<RunnerException> { block() }
    assertEquals(status, failure.status, failure.message)
    return failure.message
}
