/*
 * Picks the run words for a project's Python: an executable .venv or venv python in the project
 * folder, else the manager that a marker file names when the machine has it, else empty words.
 */
package com.altatix.projectmodel.python

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.PythonProjectView
import java.nio.file.Files

/** The interpreter a project's own environment gives. */
object PythonInterpreter {
    // The file that marks a folder as a manager's, and the manager.
    private val MANAGERS =
        listOf("uv.lock" to "uv", "poetry.lock" to "poetry", "pdm.lock" to "pdm", "pixi.toml" to "pixi", "Pipfile" to "pipenv")

    /** A virtualenv's python in the folder, else the folder's manager when the machine has it, else nothing. */
    fun resolve(view: PythonProjectView): ResolvedPython {
        val folder = view.root.resolve(view.dir)
        for (venv in listOf(".venv", "venv")) {
            // Checked on disk rather than through the project: a venv's python links out of it.
            val python = folder.resolve("$venv/bin/python")
            // When both exist, .venv wins.
            if (Files.isExecutable(python)) return ResolvedPython(listOf(python.toString()), python)
        }
        // Markers are checked in order, so a folder with both uv.lock and poetry.lock uses uv; if
        // the machine lacks that tool, no later marker is tried.
        val tool = MANAGERS.firstOrNull { (file, _) -> view.project.exists(ProjectFiles.join(view.dir, file)) }?.second
        // Empty run words mean no interpreter was found; python is set only for a virtualenv's
        // file.
        return if (tool != null && view.machine.has(tool)) ResolvedPython(listOf(tool, "run", "python"), null) else ResolvedPython(emptyList(), null)
    }
}
