/*
 * Checks run configuration requests and derives what is needed to launch them. definition
 * validates a request for its launch mode and returns a copy with read-only args, members and env.
 * configuration wraps that validated copy into a stored response. members checks a group's entries
 * through a caller-supplied lookup. cwd resolves the working directory at launch time, and command
 * builds the argument list for exec and shell runs. Every rejection goes through bad, which throws
 * RunnerException with 400 and a message.
 */
package com.altatix.runner.configuration

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.RunnerException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.UUID

object ConfigurationValidation {
    /**
     * Upper bound on a group's member count, enforced in definition.
     */
    const val MAX_MEMBERS = 16
    /**
     * A lowercase letter, then up to 31 lowercase letters, digits or hyphens, so 1–32 characters;
     * matches requires the whole string to fit.
     */
    private val TOOLCHAIN = Regex("[a-z][a-z0-9-]{0,31}")

    fun root(path: Path): Path = try {
        path.toRealPath().also { if (!Files.isDirectory(it)) bad("The workspace root is not a directory.") }
    } catch (error: RunnerException) {
        throw error
    } catch (_: Exception) {
        bad("The workspace root does not exist.")
    }

    fun isGroup(definition: RunConfigurationRequest): Boolean = definition.launch.mode == "group"

    fun definition(value: RunConfigurationRequest): RunConfigurationRequest {
        if (value.version != 1) bad("Unsupported run configuration version: ${value.version}.")
        if (value.name.isBlank() || value.name.length > 120) bad("Give the run a name of 1–120 characters.")
        val launch: RunLaunch = value.launch
        // True when any process field is set or args is non-empty; a group must have none of them.
        val process = launch.executable != null || launch.args.isNotEmpty() || launch.shell != null || launch.command != null
        // Each mode forbids the other modes' fields; exec may have empty args, while shell must
        // have no executable, args or members.
        when (launch.mode) {
            "exec" -> if (launch.executable.isNullOrBlank() || launch.shell != null || launch.command != null || launch.members.isNotEmpty()) {
                bad("Direct mode needs an executable and arguments only.")
            }
            "group" -> {
                if (process) bad("A group starts other runners; it has no command of its own.")
                if (launch.members.isEmpty() || launch.members.size > MAX_MEMBERS) bad("A group needs 1–$MAX_MEMBERS runners.")
                // Duplicates are found by string equality, so ["a","b","a"] gives 2 distinct
                // against 3 listed and is rejected.
                if (launch.members.distinct().size != launch.members.size) bad("A group lists each runner once.")
            }
            "shell" -> if (launch.shell.isNullOrBlank() || launch.command.isNullOrBlank() || launch.executable != null || launch.args.isNotEmpty() || launch.members.isNotEmpty()) {
                bad("Shell mode needs a shell and a command only.")
            }
            else -> bad("Choose exec, shell or group launch mode.")
        }
        // listOfNotNull drops unset optional fields, so only present strings count toward the
        // limits below.
        val strings = listOfNotNull(launch.executable, launch.shell, launch.command, value.cwd, value.name, value.toolchain) + launch.args + launch.members + value.env.keys + value.env.values
        // Lengths are summed as Long against 131072 characters, so two 70000-character args fail
        // even though each is small alone.
        if (strings.any { '\u0000' in it } || strings.sumOf { it.length.toLong() } > 128 * 1024 || launch.args.size > 1024 || value.env.size > 256) {
            bad("The run configuration is too large or contains a NUL character.")
        }
        if (value.env.keys.any { it.isEmpty() || '=' in it }) bad("An environment variable name is empty or contains '='.")
        // A null toolchain passes, because null == false is false.
        if (value.toolchain?.matches(TOOLCHAIN) == false) bad("Not a toolchain's id.")
        // Path.of throws on strings the platform cannot parse as a path.
        val cwd = try { Path.of(value.cwd) } catch (_: Exception) { bad("Invalid working directory.") }
        // startsWith compares path elements after normalize, so "a/../../b" becomes "../b" and is
        // rejected, while "a/../b" becomes "b" and passes.
        if (value.cwd.isBlank() || cwd.isAbsolute || cwd.normalize().startsWith("..")) bad("The working directory must be relative to the workspace.")
        value.appUrl?.let {
            // The URI constructor throws on malformed input, which runCatching turns into null and
            // then the same error.
            val url = runCatching { URI(it) }.getOrNull()
            if (url == null || url.scheme !in listOf("http", "https") || url.host == null || url.userInfo != null) bad("The app URL must be an HTTP or HTTPS URL without credentials.")
        }
        // Copying with toList and toMap keeps later changes to the caller's collections out of the
        // result, and the wrappers block changes through it.
        return value.copy(
            launch = launch.copy(args = Collections.unmodifiableList(launch.args.toList()), members = Collections.unmodifiableList(launch.members.toList())),
            env = Collections.unmodifiableMap(value.env.toMap())
        )
    }

    /**
     * self is excluded so a group cannot contain itself. find returning null means the member is
     * gone, and nested groups and members under another root are refused.
     */
    fun members(root: String, self: String?, definition: RunConfigurationRequest, find: (String) -> RunConfigurationResponse?) {
        definition.launch.members.forEach { id ->
            val member = find(id) ?: bad("A runner in this group no longer exists.")
            if (id == self || isGroup(member.definition)) bad("A group contains runners, not groups.")
            if (member.root != root) bad("A group's runners belong to the same folder as the group.")
        }
    }

    /**
     * With no old entry this creates a random id, uses now for creation time and leaves position
     * null; otherwise id, createdAt and position carry over, and the fifth value is always now.
     */
    fun configuration(root: Path, definition: RunConfigurationRequest, old: RunConfigurationResponse?, now: Long): RunConfigurationResponse =
        RunConfigurationResponse(old?.id ?: UUID.randomUUID().toString(), root.toString(), definition(definition), old?.createdAt ?: now, now, old?.position)

    fun cwd(configuration: RunConfigurationResponse): Path {
        val root = Path.of(configuration.root)
        // toRealPath follows symlinks and fails if the directory is missing, so the startsWith
        // check below sees the real target.
        val cwd = try { root.resolve(configuration.definition.cwd).toRealPath() } catch (_: Exception) { bad("The run's working directory does not exist.") }
        if (!cwd.startsWith(root) || !Files.isDirectory(cwd)) bad("The run's working directory must be inside its workspace.")
        return cwd
    }

    /**
     * The non-null assertions depend on definition having required these fields; for example,
     * shell "sh" with command "echo hi" gives ["sh","-c","echo hi"].
     */
    fun command(definition: RunConfigurationRequest): List<String> {
        val launch = definition.launch
        return when (launch.mode) {
            "exec" -> listOf(launch.executable!!) + launch.args
            "shell" -> listOf(launch.shell!!, "-c", launch.command!!)
            else -> bad("A group has no command of its own.")
        }
    }

    /**
     * Returning Nothing lets bad sit in elvis and catch expressions, as in members and cwd.
     */
    private fun bad(message: String): Nothing = throw RunnerException(400, message)
}
