package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.CMakeProject
import com.altatix.projectmodel.nativebuild.CMakeTarget

/**
 * Suggests running the executables of the CMake targets declared by a CMakeLists.txt.
 *
 * Suggestions do not check that an executable has been built yet.
 */
class CMakeToolchain : RunToolchain {

    override val id = "cmake"

    override val label = "CMake"

    override val manifests = setOf("CMakeLists.txt")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        // Only the CMakeLists.txt that owns the project yields suggestions, so nested lists do not
        // repeat targets.
        if (!CMakeProject.owns(manifest, project)) return emptyList()
        val dir = ProjectFiles.parent(manifest)
        return CMakeProject(dir).targets(project).mapNotNull { target ->
            launch(target, dir, project)?.let {
                RunSuggestion(
                    it,
                    "Executable from the CMake target ${target.name}. Build the target before running it.",
                )
            }
        }
    }

    companion object {

        /**
         * A run request for the executable of [target], launched by its path relative to [dir];
         * null when the target has no executable.
         */
        fun launch(target: CMakeTarget, dir: String, project: ProjectFiles): RunConfigurationRequest? {
            val executable = target.executable ?: return null
            // Joined with slashes so the program path is the same on every platform; an executable
            // outside dir gives ".." segments.
            val relative = project.root.resolve(dir).relativize(executable).joinToString("/")
            // Blank parts are dropped, so "app · Debug" becomes "app" when there is no
            // configuration, and the label is cut to 120 characters.
            val label = listOf(target.name, target.configuration)
                .filter(String::isNotBlank)
                .joinToString(" · ")
                .take(120)
            return RunConfigurationRequest(
                label,
                launch = RunLaunch(executable = "./$relative"),
                cwd = ProjectFiles.cwd(dir),
                toolchain = "cmake",
            )
        }
    }
}
