/*
 * Finds the Gradle build that owns a manifest and builds task names within it. `of` walks up to
 * the nearest settings file and keeps the manifest folder's path below that top. It returns the
 * build along with whether a settings file was found.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.jvm.BuildWrappers

internal class GradleBuild(
    val top: String,
    val path: List<String>,
    val gradle: String,
) {
    fun name(project: ProjectFiles) = path.lastOrNull() ?: top.substringAfterLast('/').ifEmpty { project.name }

    /**
     * A path of ["app","core"] with "test" gives ":app:core:test"; an empty path leaves "test"
     * unqualified.
     */
    fun task(task: String) = if (path.isEmpty()) task else path.joinToString(":", prefix = ":", postfix = ":$task")

    companion object {
        val SETTINGS = listOf("settings.gradle", "settings.gradle.kts")

        fun of(manifest: String, project: ProjectFiles): Pair<GradleBuild, Boolean> {
            val dir = ProjectFiles.parent(manifest)
            // The nearest folder holding a settings file is the build's top.
            val settled = project.upwards(dir).firstOrNull { at -> SETTINGS.any { project.exists(ProjectFiles.join(at, it)) } }
            val top = settled ?: dir
            // With top "a" and dir "a/b/c", the path is ["b","c"]; without settings, top equals
            // dir and the path is empty.
            val path = dir.removePrefix(top).trim('/').split('/').filter { it.isNotEmpty() }
            return GradleBuild(top, path, BuildWrappers.gradle(top, project)) to (settled != null)
        }
    }
}
