/*
 * Finds the running Docker containers that belong to a project directory by calling the docker
 * command-line client. discover first rejects a daemon that is not local, checking DOCKER_HOST and
 * then the active context's endpoint. It then lists running ids, inspects them all in one call,
 * and keeps the containers whose Compose labels or bind mounts resolve under the root. A missing
 * binary or a failed command yields an unavailable result, while timeouts, truncated output and
 * unreadable JSON raise RunnerException with status 503.
 */
package com.altatix.runner.docker

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.runner.RunnerException
import java.net.URI
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Shared runner for Docker's command-line client; its output is capped at 4 MiB.
 */
private val DOCKER: Processes = LocalProcesses(maxOutputBytes = 4 * 1024 * 1024)

/** The output of one `docker` command, or null when the binary is missing or the command failed. */
internal suspend fun dockerCommand(words: List<String>): String? {
    val answer = try {
        DOCKER.run(ProcessSpec(words, mergeErrors = true), 4.seconds)
    } catch (_: ProcessFailure.NotStarted) {
        // Docker is absent here.
        return null
    } catch (_: ProcessFailure.TimedOut) {
        // A timeout aborts discovery instead of reporting Docker as unavailable.
        throw RunnerException(503, "Docker did not answer within four seconds.")
    }
    // Truncated output cannot be read as a complete answer.
    if (answer.dropped > 0) {
        throw RunnerException(503, "Docker's container inventory is too large to read safely.")
    }
    // A failed command reads as no answer.
    return if (answer.ok) answer.output else null
}

/** Reads an inventory of local Compose containers for the requested project. */
class DockerRuntime(
    private val host: String? = System.getenv("DOCKER_HOST"),
    private val command: suspend (List<String>) -> String? = ::dockerCommand,
) {
    /** Returns only running containers whose Compose labels or bind mounts lie inside the canonical [root]. */
    suspend fun discover(root: Path): DockerDiscovery {
        // A non-local DOCKER_HOST marks Docker unavailable; an unset or blank one falls through to
        // the context check.
        if (!host.isNullOrBlank() && !local(host)) return DockerDiscovery(false, emptyList())
        val endpoint = command(listOf("docker", "context", "inspect", "--format", "{{.Endpoints.docker.Host}}"))
            ?: return DockerDiscovery(false, emptyList())
        // Trimming strips surrounding whitespace, such as a trailing newline, before the endpoint
        // is parsed.
        if (!local(endpoint.trim())) return DockerDiscovery(false, emptyList())
        val ids = command(listOf("docker", "ps", "--quiet", "--no-trunc"))
            ?: return DockerDiscovery(false, emptyList())
        // Only lines that are wholly 12 to 64 lowercase hex characters survive, so blank lines are
        // dropped and only well-formed ids become docker inspect arguments.
        val valid = ids.lineSequence().filter { ID.matches(it) }.toList()
        // Docker did answer, so an empty list here still counts as available.
        if (valid.isEmpty()) return DockerDiscovery(true, emptyList())
        val inspected = command(listOf("docker", "inspect") + valid)
            ?: return DockerDiscovery(false, emptyList())
        val node = try {
            JSON.readTree(inspected)
        } catch (_: Exception) {
            throw RunnerException(503, "Docker returned container details that could not be read.")
        }
        val canonical = root.toRealPath()
        // A missing State.Running reads as false, which excludes that container.
        val containers = node.filter { it.path("State").path("Running").asBoolean(false) && belongsTo(it, canonical) }.map {
            val service = it.path("Config").path("Labels").path("com.docker.compose.service")
            DockerContainer(
                id = it.path("Id").asString(),
                name = it.path("Name").asString().removePrefix("/"),
                image = it.path("Config").path("Image").asString(),
                service = service.takeIf { value -> !value.isMissingNode && !value.isNull }?.asString(),
            )
        }.filter { ID.matches(it.id) }
        // Ties on name fall back to id, so the order is stable across calls.
        return DockerDiscovery(true, containers.sortedWith(compareBy(DockerContainer::name, DockerContainer::id)))
    }

    private fun belongsTo(node: JsonNode, root: Path): Boolean {
        val labels = node.path("Config").path("Labels")
        // A missing label reads as an empty string, which inside rejects.
        if (inside(labels.path("com.docker.compose.project.working_dir").asString(""), root)) return true
        val configFiles = labels.path("com.docker.compose.project.config_files").asString("")
        // The config-files label is a comma-separated list, and one file under the root is enough.
        if (configFiles.split(',').any { inside(it.trim(), root) }) return true
        return node.path("Mounts").any { mount ->
            mount.path("Type").asString() == "bind" && inside(mount.path("Source").asString(""), root)
        }
    }

    /**
     * toRealPath follows symlinks and fails on paths that do not exist, which then count as
     * outside. Path.startsWith compares whole components, so /work/app2 is not inside /work/app.
     */
    private fun inside(value: String, root: Path) =
        value.isNotBlank() && runCatching { Path.of(value).toRealPath().startsWith(root) }.getOrDefault(false)

    private fun local(endpoint: String) =
        endpoint.startsWith("unix://") || endpoint.startsWith("npipe://") ||
            runCatching { URI(endpoint) }.getOrNull()?.let { uri ->
                // URI reports IPv6 hosts in brackets
                uri.scheme in setOf("tcp", "http", "https") &&
                    (uri.host == "localhost" || uri.host == "::1" || uri.host == "[::1]" ||
                        uri.host?.matches(Regex("""127(?:\.\d{1,3}){3}""")) == true)
            } ?: false

    private companion object {
        /**
         * Regex.matches needs the whole string to match, so this checks full ids, not substrings.
         */
        val ID = Regex("[a-f0-9]{12,64}")
        val JSON = JsonMapper.builder().build()
    }
}
