package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.swift.SwiftPackageManifest

/**
 * Swift Package Manager. Suggests `swift run` for the executable products and targets declared
 * in the manifest, and runs tests with `swift test`, filtered by the `Tests/` files given.
 */
class SwiftPackageToolchain : RunToolchain {
    override val id = "swift"
    override val label = "Swift"
    override val manifests = setOf("Package.swift")
    override val testExtensions = setOf("swift")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val text = project.read(manifest) ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        val pkg = SwiftPackageManifest.read(text)
        // Folder name of the package directory; a root package (empty dir) falls back to the
        // manifest's name, then the project name.
        val base = dir.substringAfterLast('/').ifEmpty { pkg.name ?: project.name }
        // Executable products first.
        val products = pkg.products.filter { it.kind == "executable" }
        val programs = products.map { it.name to "Swift package executable product" }
        // A bare executable target counts only when no executable product already wraps it, so one
        // executable doesn't surface twice (product + identically-named target).
        val wrapped = products.flatMap { it.targets }.toSet()
        val targets = pkg.targets
            .filter { it.kind == "executableTarget" && it.name !in wrapped }
            .map { it.name to "Swift package executable target" }
        // Products come first, so on a name clash the product entry survives distinctBy; at most
        // MAX_PROGRAMS suggestions, e.g. 10 executables yield 8.
        return (programs + targets).distinctBy { it.first }.take(MAX_PROGRAMS).map { (name, reason) ->
            RunSuggestion(
                definition = RunConfigurationRequest(
                    name = "$base: $name",
                    launch = RunLaunch(executable = "swift", args = listOf("run", name)),
                    cwd = ProjectFiles.cwd(dir),
                    env = ENV,
                ),
                reason = reason,
            )
        }
    }

    override fun test(manifest: String, project: ProjectFiles, tests: List<String>): TestCommand? {
        val dir = ProjectFiles.parent(manifest)
        // `dir` is project-root-relative ("" for a root package), so strip that prefix from each
        // root-relative test path to get a path within this package. (`removePrefix`, not a
        // first-slash split: a `packages/x/Tests/…` path has several slashes.)
        val rel = tests.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        // Class name is the file stem: "Tests/AppTests/FooTests.swift" becomes "FooTests".
        val classes = rel.filter { it.startsWith("Tests/") }
            .map { it.substringAfterLast('/').removeSuffix(".swift") }
            .distinct()
        // Filter only when every given path is under Tests/; one path elsewhere means its class
        // can't be named, so the whole suite runs. Empty `tests` also passes this check, so the
        // filter is "--filter" with an empty pattern.
        val filter = if (rel.all { it.startsWith("Tests/") }) listOf("--filter", classes.joinToString("|")) else emptyList()
        return TestCommand(id, ProjectFiles.cwd(dir), listOf("swift", "test") + filter)
    }

    private companion object {
        const val MAX_PROGRAMS = 8
        /**
         * Passed to every `swift run` launch.
         */
        val ENV = mapOf("NSUnbufferedIO" to "YES", "OS_ACTIVITY_DT_MODE" to "YES")
    }
}
