package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles

/** Shared "set this project up" suggestions, composed by whichever toolchains want them. */
object SetupTasks {

    /** Example env files, in order of preference, that a missing `.env` can be copied from. */
    private val EXAMPLES = listOf(".env.example", ".env.sample", ".env.template", ".env.dist", "example.env")

    /**
     * A `chmod +x` for [script] in [dir] when it exists but is not executable. Null when the
     * script is executable or does not exist.
     */
    fun runnable(base: String, dir: String, script: String, project: ProjectFiles): RunSuggestion? {
        val path = ProjectFiles.join(dir, script)
        // Both a missing script and one already executable give null, so nothing is offered.
        if (!project.exists(path) || project.runnable(path)) return null
        return RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$base: make $script runnable",
                launch = RunLaunch(executable = "chmod", args = listOf("+x", script)),
                cwd = ProjectFiles.cwd(dir),
            ),
            reason = "$script is not executable: its runners stop with \"permission denied\" until it is",
            setup = Setup.NEEDED,
        )
    }

    /**
     * A `.env` to copy from a shipped example, offered when the project has none. Null when a
     * `.env` exists or no example is shipped.
     */
    fun envFile(base: String, dir: String, project: ProjectFiles): RunSuggestion? {
        // An existing .env is never overwritten; cp -n also refuses to overwrite if one appears
        // before it runs.
        if (project.exists(ProjectFiles.join(dir, ".env"))) return null
        // EXAMPLES order decides which file is copied when several exist, for example .env.example
        // over example.env.
        val example = EXAMPLES.firstOrNull { project.exists(ProjectFiles.join(dir, it)) }
            ?: return null
        return RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$base: create .env",
                launch = RunLaunch(executable = "cp", args = listOf("-n", example, ".env")),
                cwd = ProjectFiles.cwd(dir),
            ),
            reason = "No .env yet: copies $example for you to fill in",
            setup = Setup.NEEDED,
        )
    }
}
