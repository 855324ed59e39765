package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.MakeProject

/**
 * Suggests one `make <target>` run configuration per target of a Makefile.
 * Targets are surfaced as declared, never renamed or re-described.
 */
class MakeToolchain : RunToolchain {
    override val id = "make"
    override val label = "Make"
    override val manifests = MakeProject.manifests

    override fun suggest(
        manifest: String,
        project: ProjectFiles,
    ): List<RunSuggestion> {
        // A Makefile this toolchain does not own yields no suggestions.
        if (!MakeProject.owns(manifest, project)) return emptyList()
        val dir = ProjectFiles.parent(manifest)
        return MakeProject
            .targets(manifest, project)
            // Skip names a make command line cannot express as a target:
            // variable assignments and option-shaped names.
            .filterNot { it.name.contains('=') || it.name.startsWith('-') }
            .map { target ->
                RunSuggestion(
                    definition =
                        RunConfigurationRequest(
                            name = "make ${target.name}".take(120),
                            // Argv, never `sh -c`: the target name comes from
                            // a file, so it must not reach a shell.
                            launch =
                                RunLaunch(
                                    executable = "make",
                                    args = listOf(target.name),
                                ),
                            cwd = ProjectFiles.cwd(dir),
                            toolchain = id,
                        ),
                    // The target's own note, else where it was declared.
                    reason =
                        target.note
                            ?: "Target declared in ${manifest.substringAfterLast('/')}.",
                )
            }
    }
}
