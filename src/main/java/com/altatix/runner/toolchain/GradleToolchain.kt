package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog

/**
 * Suggests run configurations from a Gradle build script's applied plugins and
 * registered `tasks.register(...)` declarations, and builds `--tests` commands
 * for Gradle test files. The scan is static: the script is parsed, never
 * evaluated.
 */
class GradleToolchain : RunToolchain {
    override val id = "gradle"
    override val label = "Gradle"
    override val manifests = setOf("build.gradle", "build.gradle.kts")
    override val testExtensions = setOf("kt", "java", "groovy", "scala")

    override fun suggest(
        manifest: String,
        project: ProjectFiles,
    ): List<RunSuggestion> {
        // A manifest that cannot be read yields no suggestions at all, not even wrapper or
        // env-file setup.
        val text = project.read(manifest) ?: return emptyList()
        // The second value tells whether a settings file bounds this build; only a settled root
        // gets lifecycle tasks below.
        val (build, settled) = GradleBuild.of(manifest, project)
        val base = build.name(project)
        val script = GradleScripts.parse(manifest, text)
        // The catalog is read from the build's top, not the manifest's folder, so subprojects
        // share the root's plugin aliases.
        val catalog = project
            .read(ProjectFiles.join(build.top, CATALOG))
            .let(GradleVersionCatalog::plugins)
        val file = manifest.substringAfterLast('/')
        // The plugin's task goes in first, so its note wins over a registered
        // task of the same name.
        val tasks = linkedMapOf<String, String>()
        // At most one plugin task is added: the first match in PLUGINS.
        plugged(script, catalog)?.let { (name, note) -> tasks[name] = note }
        script.tasks.forEach { t ->
            tasks.putIfAbsent(
                t.name,
                t.description
                    ?.let(::shortened)
                    ?: "Gradle task registered in $file",
            )
        }
        // A settled root build also gets Gradle's lifecycle tasks.
        if (settled && build.path.isEmpty()) {
            // putIfAbsent keeps a plugin or registered task's note when it already uses one of
            // these names.
            tasks.putIfAbsent(
                "build",
                "Gradle lifecycle task: assembles and tests every project",
            )
            tasks.putIfAbsent(
                "test",
                "Gradle lifecycle task: runs every project's tests",
            )
        }
        // Wrapper setup is offered only for the root of the build.
        return listOfNotNull(
            if (build.path.isEmpty()) {
                SetupTasks.runnable(base, build.top, "gradlew", project)
            } else {
                null
            },
            SetupTasks.envFile(
                base,
                ProjectFiles.parent(manifest),
                project,
            ),
        ) +
            tasks.entries.take(MAX_TASKS).map { (task, note) ->
                RunSuggestion(
                    definition =
                        RunConfigurationRequest(
                            name = "$base: $task",
                            launch =
                                RunLaunch(
                                    executable = build.gradle,
                                    args =
                                        listOf(
                                            build.task(task),
                                            "--no-daemon",
                                        ),
                                ),
                            cwd = ProjectFiles.cwd(build.top),
                        ),
                    reason = note,
                )
            }
    }

    /**
     * Gradle drives tests by task + selector (`test --tests X`), so every file
     * is grouped under the `src/<sourceset>/` it lives in and the grouped
     * class names are the selectors.
     */
    override fun test(
        manifest: String,
        project: ProjectFiles,
        tests: List<String>,
    ): TestCommand? {
        // Test paths are made relative to the manifest's folder before looking for `src`.
        val dir = ProjectFiles.parent(manifest)
        val build = GradleBuild.of(manifest, project).first
        val bySet =
            tests.groupBy { test ->
                val parts = test.removePrefix("$dir/").split('/')
                // A source set is taken only when the relative path starts with `src`, e.g.
                // "src/integrationTest/kotlin/FooTest.kt" gives "integrationTest"; a nested `src`
                // does not count.
                val sourceSet =
                    parts
                        .getOrNull(parts.indexOf("src") + 1)
                        ?.takeIf { parts.firstOrNull() == "src" }
                // Only source sets named like test sets get their own task;
                // everything else runs under `test`.
                sourceSet?.takeIf { it.endsWith("Test") || it.endsWith("Tests") }
                    ?: "test"
            }
        // Each group becomes "<task> --tests A --tests B"; classes are named by file stem only, so
        // same-named files in different packages collapse into one selector.
        val args =
            bySet.entries.flatMap { (task, files) ->
                listOf(build.task(task)) +
                    files
                        .map { it.substringAfterLast('/').substringBeforeLast('.') }
                        .distinct()
                        .flatMap { listOf("--tests", it) }
            }
        return TestCommand(
            toolchain = id,
            cwd = ProjectFiles.cwd(build.top),
            argv = listOf(build.gradle) + args,
        )
    }

    // List order is precedence: the first matching plugin wins.
    private fun plugged(
        script: GradleScript,
        aliases: Map<String, String>,
    ): Pair<String, String>? {
        // Plugins whose alias cannot be resolved against the catalog are dropped rather than
        // failing the scan.
        val applied =
            script.plugins.mapNotNull { it.resolved(aliases) }.toSet()
        // A Spring Boot dependency counts as the Boot plugin being applied.
        val boot =
            script.dependencies.any {
                // The trailing colon limits the match to the exact group id, not longer ids
                // sharing the prefix.
                it.coordinate?.startsWith(SPRING_BOOT) == true
            }
        return PLUGINS.firstOrNull { (id, _) ->
            when {
                id in applied -> true
                id == "org.springframework.boot" && boot -> true
                // An `application { }` block counts as the application plugin even when the plugin
                // is not listed.
                id == "application" &&
                    script.application != null -> true

                else -> false
            }
        }?.second
    }

    private fun shortened(description: String): String {
        val trimmed = description.trim()
        // Longer descriptions become 139 characters plus an ellipsis, 140 in all.
        return if (trimmed.length > 140) {
            trimmed.take(139) + "…"
        } else {
            trimmed
        }
    }

    private companion object {
        const val MAX_TASKS = 16

        // Group-id prefix of Spring Boot dependency coordinates.
        const val SPRING_BOOT = "org.springframework.boot:"
        /**
         * Several plugins map to `run`; order decides only which note is shown for it.
         */
        val PLUGINS =
            listOf(
                "org.springframework.boot" to ("bootRun" to "Spring Boot plugin"),
                "io.quarkus" to ("quarkusDev" to "Quarkus plugin"),
                "io.ktor.plugin" to ("run" to "Ktor plugin"),
                "io.micronaut.application" to
                    ("run" to "Micronaut application plugin"),
                "org.jetbrains.compose" to ("run" to "Compose plugin"),
                "application" to ("run" to "application plugin"),
            )

        const val CATALOG = "gradle/libs.versions.toml"
    }
}
