/*
 * Suggests run configurations and builds the `go test` command for a Go module whose folder holds
 * a go.mod manifest. `suggest` offers an optional env-file setup task first, then Air and Wails
 * dev commands when their config files exist. It then adds a `go run` entry for each candidate
 * folder whose first files declare `package main`. `test` turns test file paths into distinct
 * package paths relative to the module folder.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.go.GoSource

class GoToolchain : RunToolchain {
    override val id = "go"
    override val label = "Go"
    override val manifests = setOf("go.mod")
    override val testExtensions = setOf("go")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val dir = ProjectFiles.parent(manifest)
        // A module at the project root has an empty folder name, so the project's name is used
        // instead.
        val base = dir.substringAfterLast('/').ifEmpty { project.name }
        fun tool(what: String, command: List<String>, reason: String) = RunSuggestion(
            RunConfigurationRequest(
                name = "$base: $what",
                launch = RunLaunch(executable = command.first(), args = command.drop(1)),
                cwd = ProjectFiles.cwd(dir),
            ),
            reason,
        )

        // Candidate program folders: the module root and cmd/<name>, shallowest first.
        val folders = project.under(dir)
            .filter { (TOP.matches(it) || COMMAND.matches(it)) && !it.endsWith("_test.go") }
            .groupBy { ProjectFiles.parent(it) }
            .toSortedMap(compareBy<String> { it.count { c -> c == '/' } }.thenBy { it })

        // AIR is checked in order, so `.air.toml` wins when both files exist.
        val config = AIR.firstOrNull { project.exists(ProjectFiles.join(dir, it)) }
        val tools = listOfNotNull(
            config?.let {
                // `.air.toml` is Air's default config, so it needs no `-c` flag; `air.toml` is
                // passed explicitly.
                tool("air", if (it == ".air.toml") listOf("air") else listOf("air", "-c", it), "Air: rebuilds and restarts on change")
            },
            tool("wails dev", listOf("wails", "dev"), "Wails desktop app").takeIf {
                project.exists(ProjectFiles.join(dir, "wails.json"))
            },
        )

        return buildList {
            addAll(listOfNotNull(SetupTasks.envFile(base, dir, project)))
            addAll(tools)

            // A folder is a program when one of its first few files (main.go first)
            // declares `package main`.
            folders.entries
                .take(MAX_PROGRAMS)
                .filter { (_, files) ->
                    files.sortedBy { it.substringAfterLast('/') != "main.go" }.take(MAX_READS).any {
                        // An unreadable file gives null, which never equals "main".
                        project.read(ProjectFiles.join(dir, it))?.let { text -> GoSource.parse(text).packageName } == "main"
                    }
                }
                .forEach { (pkg, _) ->
                    add(RunSuggestion(RunConfigurationRequest(
                        name = if (pkg.isEmpty()) "$base: run" else "$base: ${pkg.substringAfterLast('/')}",
                        launch = RunLaunch(executable = "go", args = listOf("run", if (pkg.isEmpty()) "." else "./$pkg")),
                        cwd = ProjectFiles.cwd(dir),
                    ), "Go main package"))
                }
        }
    }

    override fun test(manifest: String, project: ProjectFiles, tests: List<String>): TestCommand? {
        val dir = ProjectFiles.parent(manifest)
        // For dir "svc" and tests "svc/a_test.go" and "svc/x/b_test.go", the packages are "." and
        // "./x".
        val packages = tests.map {
            val rel = if (dir.isEmpty()) it else it.removePrefix("$dir/")
            ProjectFiles.parent(rel)
        }.distinct().map { if (it.isEmpty()) "." else "./$it" }
        return TestCommand(id, ProjectFiles.cwd(dir), listOf("go", "test") + packages)
    }

    private companion object {
        val AIR = listOf(".air.toml", "air.toml")

        val TOP = "[^/]+\\.go".toRegex()

        /**
         * Matches only files directly inside one `cmd/<name>` folder, not deeper ones.
         */
        val COMMAND = "cmd/[^/]+/[^/]+\\.go".toRegex()

        const val MAX_PROGRAMS = 8

        const val MAX_READS = 3
    }
}
