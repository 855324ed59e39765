package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.swift.TuistProject
import com.altatix.projectmodel.swift.TuistWorkspace

/**
 * Tuist project (`Project.swift` generates an Xcode workspace) — suggests commands per
 * runnable target by reusing the Xcode flow: run `tuist generate`, then `xcodebuild` using the
 * **generated** `.xcworkspace`. So the commands are the Xcode ones; only the manifest is Tuist's.
 */
class TuistToolchain : RunToolchain {
    override val id = "tuist"
    override val label = "Tuist"
    override val manifests = setOf("Project.swift")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val text = project.read(manifest) ?: return emptyList()
        val tuist = TuistProject.read(text) ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        // Name the generated workspace by Workspace.swift's `name`; without one it falls back to
        // the project name.
        val wsText = project.read(ProjectFiles.join(dir, "Workspace.swift"))
        // An unreadable or nameless Workspace.swift also falls back to the project name.
        val genName = wsText?.let { TuistWorkspace.read(it)?.name } ?: tuist.name
        // `tuist generate` resolves the project's SPM dependencies from Tuist/Package.swift, so
        // `tuist install` runs first when that file exists.
        val tuistSwift = ProjectFiles.join(dir, "Tuist/Package.swift")
        val prelude = (if (project.exists(tuistSwift)) listOf("tuist install") else emptyList()) +
            "tuist generate --no-open"
        // Keyed by the absolute path of the generated workspace.
        val workspace = project.root.resolve(ProjectFiles.join(dir, "$genName.xcworkspace")).toString()
        val debug = XcodeRun.debugOf(tuist.debugConfigurations)
        val targets = tuist.targets.mapNotNull { t ->
            val tool = when (t.product) {
                "app" -> false
                "commandLineTool" -> true
                else -> return@mapNotNull null // framework/static lib — build-only
            }
            val dests = buildSet {
                if (t.destinations.any { it in IOS }) add("ios")
                if (t.destinations.any { it in MAC }) add("macos")
            }
            // A target with no iOS or macOS destination (e.g. only tvOS) gets no run suggestion.
            if (dests.isEmpty()) return@mapNotNull null
            XcodeTarget(
                name = t.name,
                scheme = t.name, // generated project exposes a scheme per target
                config = debug,
                tool = tool,
                product = t.name + if (tool) "" else ".app",
                platforms = if (tool) setOf("macos") else dests,
                deploymentTarget = t.minimumIos,
            )
        }.take(MAX_TARGETS)
        return targets.flatMap {
            // Each target may give several suggestions, one per platform, so the output can exceed
            // MAX_TARGETS.
            XcodeRun.suggestions(tuist.name, it, listOf("-workspace", "$genName.xcworkspace"), workspace, dir, prelude, "Tuist")
        }
    }

    private companion object {
        const val MAX_TARGETS = 8
        val IOS = setOf("iOS", "iPhone", "iPad")
        val MAC = setOf("macOS", "mac")
    }
}
