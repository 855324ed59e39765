/*
 * Bundles a Python project's folder, file access, disk root and machine, parsing pyproject.toml on
 * first use so that every later reader shares that one parse.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import java.nio.file.Path

/** A Python project in [dir] of [project] (on disk at [root]), with its pyproject.toml read once. */
class PythonProjectView(val dir: String, val project: ProjectFiles, val root: Path, val machine: PythonMachine) {
    /** The parsed pyproject.toml; null when missing or not TOML. */
    val pyproject: JsonNode? by lazy {
        // A read or parse failure is kept as null too, so later uses do not try again.
        project.read(ProjectFiles.join(dir, "pyproject.toml"))?.let { runCatching { TomlMapper.shared().readTree(it) }.getOrNull() }
    }

    /** The `[tool.<name>]` table, or null. */
    fun tool(name: String): JsonNode? = pyproject?.get("tool")?.get(name)?.takeIf { it.isObject }
}
