/*
 * Answers whether a program is available by checking each given folder for a regular, executable
 * file of that name; current() builds the folder list from the PATH environment variable.
 */
package com.altatix.projectmodel.python.manager

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** The programs this machine offers, looked up in the folders of [path]. */
class PythonMachine(private val path: List<Path>) {
    /** Whether a folder of [path] holds an executable named [tool]. */
    fun has(tool: String): Boolean = path.any { Files.isRegularFile(it.resolve(tool)) && Files.isExecutable(it.resolve(tool)) }

    /**
     * Empty PATH entries are dropped, and a missing PATH gives a machine with no folders.
     */
    companion object {
        /** The machine as PATH shows it. */
        fun current(): PythonMachine =
            PythonMachine(System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map { Path.of(it) })
    }
}
