/*
 * Prefers a project's wrapper scripts over installed Gradle and Maven commands by probing the
 * project's files: Gradle is checked only at the given top folder, while Maven is searched upwards
 * and its wrapper path is rewritten relative to the starting folder.
 */
package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.ProjectFiles

/** The Gradle and Maven commands a folder should use: its wrapper script when it ships one. */
object BuildWrappers {
    /** "./gradlew" when the build's [top] folder holds gradlew, else "gradle". */
    fun gradle(top: String, project: ProjectFiles): String =
        if (project.exists(ProjectFiles.join(top, "gradlew"))) "./gradlew" else "gradle"

    /** The nearest folder from [dir] upwards that holds mvnw, or null. */
    fun mavenWrapperDir(dir: String, project: ProjectFiles): String? =
        project.upwards(dir).firstOrNull { project.exists(ProjectFiles.join(it, "mvnw")) }

    /** That mvnw as a path from [dir] ("./mvnw", "../mvnw" …), else "mvn". */
    fun maven(dir: String, project: ProjectFiles): String {
        val wrapper = mavenWrapperDir(dir, project) ?: return "mvn"
        // Counts the folders between the wrapper's folder and dir: wrapper "a" and dir "a/b/c"
        // leave "/b/c", depth 2, so "../../mvnw".
        val depth = dir.removePrefix(wrapper).split('/').count { it.isNotEmpty() }
        return if (depth == 0) "./mvnw" else "../".repeat(depth) + "mvnw"
    }
}
