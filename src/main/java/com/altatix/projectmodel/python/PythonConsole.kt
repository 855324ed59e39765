/*
 * Builds the command for an installed console script from how the interpreter is run: either
 * through a tool's `run python` or from a virtualenv's bin folder.
 */
package com.altatix.projectmodel.python

/** How an installed console script is reached from an interpreter's run words. */
object PythonConsole {
    /** [program] through a manager's run command, or beside a `…/bin/python`; null otherwise. */
    fun words(python: List<String>, program: String): List<String>? = when {
        python.size == 3 && python[1] == "run" && python[2] == "python" -> listOf(python[0], "run", program)
        // ".venv/bin/python" with "pytest" gives ".venv/bin/pytest".
        python.size == 1 && python[0].endsWith("/bin/python") -> listOf(python[0].removeSuffix("python") + program)
        else -> null
    }
}
