package com.altatix.runner.process

import com.altatix.process.ProgramFolders
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class ProgramPath(
    private val installed: List<Path> = ProgramFolders.installed(
        Path.of(System.getProperty("user.home")),
        System.getenv(),
    ),
) {

    /**
     * Finds [word] as a runnable file: resolved against [cwd] when it is a path, otherwise in the
     * folders of [path] and then in the installed folders.
     */
    fun find(word: String, cwd: Path, path: String?): Path? {
        val given = Path.of(word)
        // Any word holding a slash is taken as a path, relative ones against cwd, so the folder
        // search below never applies to it.
        if (given.isAbsolute || '/' in word) return cwd.resolve(given).normalize().takeIf(::runnable)
        // Blank entries are dropped, and relative entries resolve against cwd rather than the
        // runner's own folder; installed folders are searched after every listed one.
        val folders = path.orEmpty().split(File.pathSeparatorChar).filter(String::isNotBlank)
            .map(cwd::resolve) + installed
        return folders.map { it.resolve(word) }.firstOrNull(::runnable)?.normalize()
    }

    /** [path] with the folder of [program] appended when it is not listed yet. */
    fun withFolderOf(program: Path, path: String?): String {
        val folder = program.parent?.toString() ?: return path.orEmpty()
        val folders = path.orEmpty().split(File.pathSeparatorChar).filter(String::isNotBlank)
        // Exact string match only: a listed folder spelled differently, such as with a trailing
        // slash, is appended again.
        if (folder in folders) return path.orEmpty()
        return (folders + folder).joinToString(File.pathSeparator)
    }

    private fun runnable(candidate: Path) = Files.isRegularFile(candidate) && Files.isExecutable(candidate)
}
