package com.altatix.projectmodel.python.script

/**
 * A script or task a Python project declares: [program] and [args] run it, unless it is an
 * [installed] console entry, reached through the project's environment by [program].
 */
data class PythonScript(
    val source: String,
    val name: String,
    val group: String?,
    val program: String,
    val args: List<String>,
    val installed: Boolean
)
