/*
 * Decides a folder's Node package manager and install folder by walking from it upwards, reading
 * package.json files and checking for lockfiles. A packageManager field anywhere upwards takes
 * priority over every lockfile, so a field two folders up beats a lockfile in the folder itself.
 * installDir stops at the nearest workspace top.
 */
package com.altatix.projectmodel.node

import com.altatix.client.Json
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode

/** Which Node package manager a folder uses, and where its packages are installed. */
object NodeManagers {
    /**
     * Only these names are accepted from a packageManager field.
     */
    private val MANAGERS = setOf("npm", "pnpm", "yarn", "bun")

    /** Lockfiles, in the order they are looked for in one folder. */
    private val LOCKFILES = listOf(
        "pnpm-lock.yaml" to "pnpm",
        "yarn.lock" to "yarn",
        "bun.lock" to "bun",
        "bun.lockb" to "bun",
        "package-lock.json" to "npm",
    )

    /**
     * npm, pnpm, yarn or bun: the `packageManager` of the nearest package.json upwards that names
     * one, else the nearest lockfile upwards, else npm.
     */
    fun manager(dir: String, project: ProjectFiles): String {
        // A value of "pnpm@" followed by a version gives "pnpm"; an unknown name or a non-string
        // field is passed over.
        val folders = project.upwards(dir)
        return folders.firstNotNullOfOrNull { folder ->
            packageJson(folder, project)?.get("packageManager")?.takeIf { it.isString }
                ?.asString()?.substringBefore('@')?.trim()?.takeIf { it in MANAGERS }
        } ?: folders.firstNotNullOfOrNull { folder ->
            LOCKFILES.firstOrNull { project.exists(ProjectFiles.join(folder, it.first)) }?.second
        } ?: "npm"
    }

    /**
     * The nearest folder from [dir] upwards that is a workspace's top (its package.json has
     * `workspaces`, or it holds pnpm-workspace.yaml), else [dir].
     */
    fun installDir(dir: String, project: ProjectFiles): String =
        project.upwards(dir).firstOrNull { folder ->
            project.exists(ProjectFiles.join(folder, "pnpm-workspace.yaml")) ||
                packageJson(folder, project)?.has("workspaces") == true
        } ?: dir

    /**
     * Null for a missing file or invalid JSON; each call reads and parses the file anew.
     */
    private fun packageJson(folder: String, project: ProjectFiles): JsonNode? =
        project.read(ProjectFiles.join(folder, "package.json"))
            ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
}
