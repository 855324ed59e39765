/*
 * Defines how toolchains see a project: relative "/" paths under a root, bounded reads, and disk
 * checks. The companion holds helpers that move between a file, its folder and a working
 * directory.
 */
package com.altatix.projectmodel

import java.nio.file.Path

/**
 * A project folder as the toolchains read it: [files] are paths relative to [root], with `/`, and
 * `""` stands for the top folder.
 */
interface ProjectFiles {
    /** The project's folder, real and absolute. */
    val root: Path

    /** The name of the project's folder. */
    val name: String

    /** The project's files, relative to [root]. */
    val files: List<String>

    /** The text of [path], or null when it is missing, unreadable or larger than [maxBytes]. */
    fun read(path: String, maxBytes: Long = MAX_BYTES): String?

    /** Whether [path] is a regular file on disk. */
    fun exists(path: String): Boolean

    /** Whether [path] is a regular file that may be executed. */
    fun runnable(path: String): Boolean

    /** Whether [path] is a folder on disk. */
    fun hasFolder(path: String): Boolean

    /** The files under [dir], relative to it. */
    fun under(dir: String): List<String>

    /** [dir], then each folder above it, ending with the top folder `""`. */
    fun upwards(dir: String): List<String>

    companion object {
        // The default read limit is 1 MiB.
        const val MAX_BYTES = 1024 * 1024L

        /** The folder of [path]: "a/b.txt" gives "a", "b.txt" gives "". */
        fun parent(path: String): String = path.substringBeforeLast('/', "")

        /** [name] inside [dir]. */
        fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"

        /** [dir] as a run's working directory: the top folder is ".". */
        fun cwd(dir: String): String = dir.ifEmpty { "." }
    }
}
