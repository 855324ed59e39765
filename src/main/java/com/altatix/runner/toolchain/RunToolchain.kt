package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/**
 * Run and test support for one kind of project, keyed by the manifest that defines it.
 */
interface RunToolchain {
    /** Stable key of this toolchain, such as `maven`. */
    val id: String

    /** Human-readable name, such as "Maven". */
    val label: String

    /** Manifest filenames this toolchain owns. */
    val manifests: Set<String>

    /** Run suggestions for the project whose manifest is [manifest]; empty when there is nothing to run. */
    fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion>

    /** File extensions of test sources this toolchain can run; empty by default. */
    val testExtensions: Set<String>
        get() = emptySet()

    /** Manifests tests are looked up from; by default the same as [manifests]. */
    val testManifests: Set<String>
        get() = manifests

    /** Test commands for a single [file]; by default the [test] command for just that file. */
    fun fileTests(manifest: String, project: ProjectFiles, file: String): List<TestCommand> =
        listOfNotNull(test(manifest, project, listOf(file)))

    /** A command running [tests] (repo-relative paths) for [manifest], or null when the toolchain cannot run tests. */
    fun test(manifest: String, project: ProjectFiles, tests: List<String>): TestCommand? = null
}
