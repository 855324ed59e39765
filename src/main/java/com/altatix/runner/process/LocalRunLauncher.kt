package com.altatix.runner.process

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.RunnerException
import com.altatix.runner.configuration.ConfigurationValidation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Starts a configured command as a child process of the runner.
 */
class LocalRunLauncher(
    private val launchEnvironment: (RunConfigurationResponse, Map<String, String>) -> Map<String, String> = { _, _ -> emptyMap() },
    private val programs: ProgramPath = ProgramPath(),
) : RunLauncher {

    // Runs on the IO dispatcher because process start and path lookup block; cancellation
    // interrupts the thread.
    override suspend fun launch(configuration: RunConfigurationResponse, scope: CoroutineScope): RunProcess =
        runInterruptible(Dispatchers.IO) {
            val cwd = ConfigurationValidation.cwd(configuration)
            val command = ConfigurationValidation.command(configuration.definition).toMutableList()
            val environment = HashMap(System.getenv())
            if (environment["NO_COLOR"].isNullOrEmpty()) {
                // putIfAbsent keeps any value the user already set, such as FORCE_COLOR=0.
                COLOURS.forEach { (name, value) -> environment.putIfAbsent(name, value) }
            }
            // Tools read TERM to decide whether the screen can show colour; a missing or dumb one gets a colour terminal.
            if (environment["TERM"].isNullOrEmpty() || environment["TERM"] == "dumb") {
                environment["TERM"] = "xterm-256color"
            }
            // The definition's own env is applied after the colour defaults, so it can switch them
            // back off.
            environment.putAll(configuration.definition.env)
            // Caller-supplied variables are applied last, so they override the definition, the
            // colour defaults and the inherited environment; they get a copy so they cannot change
            // the map being built.
            environment.putAll(launchEnvironment(configuration, HashMap(environment)))

            // The program is resolved against the final PATH, so a PATH from the definition or
            // launcher wins over the runner's own.
            val program = programs.find(command[0], cwd, environment["PATH"])
                ?: throw RunnerException(
                    400,
                    "${command[0]} was not found on this machine. " +
                        "Install it, or set the runner's PATH to the folder it is in.",
                )
            command[0] = program.toString()
            // A launcher script refers to its interpreter by name, as in a terminal; make it resolve.
            environment["PATH"] = programs.withFolderOf(program, environment["PATH"])

            val process = ProcessBuilder(command)
                .directory(cwd.toFile())
                .apply {
                    // Cleared first so variables removed from the copy do not come back from the
                    // builder's inherited defaults.
                    environment().clear()
                    environment().putAll(environment)
                }.start()
            try {
                // Nothing writes to stdin, so close it before anything waits on the child.
                process.outputStream.close()
                LocalRunProcess(process, scope)
            } catch (failure: Throwable) {
                // A started child would otherwise outlive the failed launch with nothing owning
                // it.
                process.destroyForcibly()
                throw failure
            }
        }

    private companion object {
        // Ask the tools for colour - most only enable it on a terminal, which a piped process is not.
        val COLOURS = mapOf(
            "FORCE_COLOR" to "1",
            "CLICOLOR_FORCE" to "1",
            "PY_COLORS" to "1",
            "CARGO_TERM_COLOR" to "always",
            "SPRING_OUTPUT_ANSI_ENABLED" to "ALWAYS",
            "COLORTERM" to "truecolor",
        )
    }
}
