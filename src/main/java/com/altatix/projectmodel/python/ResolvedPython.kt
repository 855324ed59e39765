package com.altatix.projectmodel.python

import java.nio.file.Path

/** The words that start a project's interpreter, and its file when it is one. */
data class ResolvedPython(val run: List<String>, val python: Path?)
