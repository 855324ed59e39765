/*
 * Recognises paths that pass through dependency, cache, tool or build-output folders by checking
 * each folder name of a slash-separated path against a fixed set of names.
 */
package com.altatix.projectmodel

/** Folders that hold dependencies or build output rather than the project's own sources. */
object SkippedFolders {
    /**
     * Names match exactly and case-sensitively: in "app/build/x.js" the folders are "app" and
     * "build", so that path is skipped.
     */
    private val NAMES = setOf(
        "node_modules", ".git", ".hg", ".svn", "build", "dist", "target", "out", ".venv", "venv",
        "__pycache__", ".gradle", ".idea", "Pods", "DerivedData", ".build", ".next", ".nuxt",
        ".svelte-kit", ".tox", ".nox", ".mypy_cache", ".pytest_cache", "vendor",
    )

    /** Whether a folder of [path] (not its own last name) is one of those. */
    fun skipped(path: String): Boolean = path.split('/').dropLast(1).any { it in NAMES }
}
