/*
 * Serves a project folder on disk. Every path is resolved against a real root and rejected when it
 * leaves that root, through `..` or a link. A rejected path reads as null or false. Listing calls
 * use the caller's file list and never touch the disk.
 */
package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path

/** A folder on disk with the caller's list of its files; every read stays inside [root]. */
class FolderView(root: Path, override val files: List<String>) : ProjectFiles {
    /**
     * Resolved to its real path when that exists, otherwise kept as the normalized absolute path.
     */
    override val root: Path = root.toAbsolutePath().normalize().let { runCatching { it.toRealPath() }.getOrDefault(it) }
    /**
     * A root with no file name, such as the filesystem root, gives an empty name.
     */
    override val name: String = this.root.fileName?.toString().orEmpty()

    override fun read(path: String, maxBytes: Long): String? {
        val file = inside(path) ?: return null
        return try {
            // Null for a missing or non-regular file, a file over maxBytes, or a read that throws,
            // such as on bytes that are not UTF-8.
            if (!Files.isRegularFile(file) || Files.size(file) > maxBytes) null else Files.readString(file)
        } catch (_: Exception) {
            null
        }
    }

    override fun exists(path: String): Boolean = inside(path)?.let(Files::isRegularFile) ?: false

    override fun runnable(path: String): Boolean = inside(path)?.let { Files.isRegularFile(it) && Files.isExecutable(it) } ?: false

    override fun hasFolder(path: String): Boolean = inside(path)?.let(Files::isDirectory) ?: false

    /**
     * For "src", the files ["src/a.kt", "srcx/b"] give ["a.kt"].
     */
    override fun under(dir: String): List<String> =
        if (dir.isEmpty()) files else files.filter { it.startsWith("$dir/") }.map { it.removePrefix("$dir/") }

    /**
     * "a/b" gives ["a/b", "a", ""].
     */
    override fun upwards(dir: String): List<String> =
        generateSequence(dir) { if (it.isEmpty()) null else ProjectFiles.parent(it) }.toList()

    /** The real file of [path], or null when it leaves the root (through `..` or a link). */
    private fun inside(path: String): Path? {
        val file = root.resolve(path).normalize()
        // The path is normalized before the check, so "../x" is rejected.
        if (!file.startsWith(root)) return null
        // A path that does not exist can't be resolved further; it is returned as is, and the disk
        // checks then fail on it.
        val real = runCatching { file.toRealPath() }.getOrNull() ?: return file
        return real.takeIf { it.startsWith(root) }
    }
}
