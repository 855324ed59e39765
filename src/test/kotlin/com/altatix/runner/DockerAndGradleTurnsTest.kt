/*
 * Checks two runner behaviours end to end: Docker containers of a workspace listed and followed
 * like runs, and Gradle runs in one folder made to take turns. The Docker test writes container
 * records as JSON to the file named by DOCKER_STUB_STATE. It rewrites that file mid-test to add a
 * log line. The Gradle test writes a gradlew script that prints its task line only after two
 * seconds, so the waiting and running states can be seen in order.
 */
package com.altatix.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.docker.DockerRuntime
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.runBlocking

class DockerAndGradleTurnsTest {
    /**
     * A fresh temp folder per test instance, resolved to its real path. Containers labelled with
     * it count as this folder's.
     */
    private val ws = folder()

    /**
     * The compose working_dir label is what ties a container to dir. The name carries a leading
     * slash, as Docker's inspect JSON writes names.
     */
    private fun container(id: String, name: String, running: Boolean, dir: Path, log: List<String>) = mapOf(
        "Id" to id, "Name" to "/$name", "State" to mapOf("Running" to running),
        "Config" to mapOf("Image" to "img", "Labels" to mapOf("com.docker.compose.project.working_dir" to dir.toString())),
        "Mounts" to emptyList<Any>(), "Log" to log,
    )

    /**
     * Replaces the whole engine state on each call, so later calls must pass every container
     * again, not just the changed one.
     */
    private fun engine(vararg containers: Map<String, Any>) =
        Path.of(System.getenv("DOCKER_STUB_STATE")).writeText(Json.write(containers.toList()))

    @Test
    fun `docker containers of the folder are listed and their logs followed like runs`() = runBlocking {
        // Ids are 64 characters long, the length of a full container id.
        val web = "a".repeat(64)
        val db = "b".repeat(64)
        val other = "c".repeat(64)
        val log = listOf("started", "ready")
        // An array so that containers[0] can be swapped later. The "other" container belongs to a
        // different folder and "off" is not running, so neither should be listed.
        val containers = arrayOf(
            container(web, "web", true, ws, log), container(db, "db", true, ws, emptyList()),
            container(other, "other", true, folder(), emptyList()), container("d".repeat(64), "off", false, ws, emptyList()),
        )
        engine(*containers)
        // With the runtime pointed at a remote tcp host, the folder's containers are reported as
        // not available.
        assertEquals(false, runner(docker = DockerRuntime(host = "tcp://192.0.2.7:2376")).use { it.dockerContainers(ws).available })
        // One Docker observer at a time, which the 429 below relies on.
        runner(RunnerLimits(dockerObservers = 1)).use { r ->
            val found = r.dockerContainers(ws)
            // Only running containers labelled with ws are listed, by name, so db comes before
            // web.
            assertEquals(true to listOf("db", "web"), found.available to found.containers.map { it.name })
            val run = r.watchDocker(ws, web)
            assertEquals("docker:$web" to "web", run.configurationId to run.name)
            r.printed(run.id, "started\nready\n")
            // Rewriting the state with an extra log line: the followed run must pick up "later"
            // after the lines it already showed.
            containers[0] = container(web, "web", true, ws, log + "later")
            engine(*containers)
            r.printed(run.id, "ready\nlater\n")
            // The other container is outside ws, so 404. The db container is in ws, but the single
            // observer slot is taken by web, so 429.
            refused(404) { r.watchDocker(ws, other) }
            refused(429) { r.watchDocker(ws, db) }
            // The watch run has a real process; stopping the run must end it.
            val pid = r.run(run.id).pid!!
            assertEquals("stopped", r.stop(run.id).state)
            assertEquals(false, ProcessHandle.of(pid).map { it.isAlive }.orElse(false))
            // Stopping the watch leaves the container itself in the listing.
            assertTrue(r.dockerContainers(ws).containers.any { it.id == web })
        }
    }

    @Test
    fun `gradle runs in one folder take turns until the first reaches its task`() = runBlocking {
        // A second folder, so a run there does not wait on the runs in ws.
        val sub = ws.resolve("sub").createDirectory()
        for (dir in listOf(ws, sub)) {
            dir.resolve("gradlew").apply {
                // Sleeps 2 seconds before printing "> Task $1", then 30 more. This gives a window
                // where the first run is running but has not reached its task.
                writeText("#!/bin/sh\nsleep 2\necho \"> Task $1\"\nsleep 30\n")
                setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
            }
        }
        // cwd is relative to ws.
        fun gradle(name: String, cwd: String = ".") = RunConfigurationRequest(name, RunLaunch(executable = "./gradlew", args = listOf(":x")), cwd)
        runner().use { r ->
            val first = r.until(r.start(r.save(ws, gradle("first")).id).id) { it.state == "running" }
            val second = r.start(r.save(ws, gradle("second")).id)
            val elsewhere = r.start(r.save(ws, gradle("elsewhere", "sub")).id)
            // The second run waits on the first in the same folder, while the run in sub starts at
            // once.
            assertEquals("waiting" to "starting", second.state to elsewhere.state)
            r.until(elsewhere.id) { it.state == "running" }
            // The second run is still waiting while the first is inside its two-second sleep.
            assertEquals("waiting", r.run(second.id).state)
            r.until(second.id) { it.state == "running" }
            // The second run only got its turn once the first run's output held its task line.
            assertTrue("> Task :x\n" in r.text(first.id))
        }
    }
}
