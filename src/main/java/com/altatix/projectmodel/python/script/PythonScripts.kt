/*
 * Collects the runnable scripts and tasks a Python project declares, tagging each with the tool it
 * came from and the command words that start it. The lambda walks the sources in a fixed order, so
 * results come grouped as project scripts, poetry, pdm, hatch, pixi, tox and then nox. Only
 * project and poetry scripts are marked installed and run by their own name; every other entry
 * runs through its tool's command line. Table keys are read by names, and nox sessions come from a
 * syntax tree of the noxfile.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.PythonIni
import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.sourceparser.SyntaxParser
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** The scripts and tasks a Python project declares, by where they are declared. */
object PythonScripts {
    /** The declared scripts of [view]; [files] are the files under its folder. */
    fun of(view: PythonProjectView, files: List<String>): List<PythonScript> = buildList {
        // A file is read only when it appears in the listed files, so an absent file gives null
        // instead of a read attempt.
        fun read(file: String) = if (file in files) view.project.read(ProjectFiles.join(view.dir, file)) else null

        for (name in names(view.pyproject?.get("project")?.get("scripts"))) add(PythonScript("project", name, null, name, emptyList(), true))
        for (name in names(view.tool("poetry")?.get("scripts"))) add(PythonScript("poetry", name, null, name, emptyList(), true))
        // "_" holds the settings every pdm script shares.
        for (name in names(view.tool("pdm")?.get("scripts")) - "_") add(PythonScript("pdm", name, null, "pdm", listOf("run", name), false))
        // Each hatch environment contributes its scripts with the environment as group, e.g. env
        // "test" with script "cov" runs `hatch run test:cov`.
        for ((env, table) in view.tool("hatch")?.get("envs")?.takeIf { it.isObject }?.properties().orEmpty()) {
            for (name in names(table.get("scripts"))) add(PythonScript("hatch", name, env, "hatch", listOf("run", "$env:$name"), false))
        }

        // pixi reads pixi.toml when there is one, else the [tool.pixi] tables.
        val pixi = read("pixi.toml")?.let { runCatching { TomlMapper.shared().readTree(it) }.getOrNull() } ?: view.tool("pixi")
        for (name in names(pixi?.get("tasks"))) add(PythonScript("pixi", name, null, "pixi", listOf("run", name), false))

        val tox = read("tox.ini")?.let { PythonIni.parse(it).sections.keys }.orEmpty()
        // Only `testenv:` sections count, so a plain [testenv] yields nothing, while
        // `[testenv:lint]` gives "lint", run as `tox -e lint`.
        for (name in tox.filter { it.startsWith("testenv:") }.map { it.removePrefix("testenv:").trim() }) {
            add(PythonScript("tox", name, null, "tox", listOf("-e", name), false))
        }

        for (name in read("noxfile.py")?.let(::sessions).orEmpty()) add(PythonScript("nox", name, null, "nox", listOf("-s", name), false))
    }

    /**
     * A missing or non-table value gives no names rather than failing.
     */
    private fun names(table: JsonNode?): List<String> = table?.takeIf { it.isObject }?.propertyNames()?.toList().orEmpty()

    /** The functions of a noxfile decorated with `@nox.session`, by their `name=` when given. */
    private fun sessions(text: String): List<String> {
        val tree = SyntaxParser.parse("python", text)
        // Only top-level decorated definitions are examined.
        return tree.root.children.filter { it.kind == "decorated_definition" }.mapNotNull { definition ->
            val session = definition.children.filter { it.kind == "decorator" }.mapNotNull { it.children.firstOrNull() }.firstOrNull {
                // A decorator written as a call, such as `@nox.session(python="3.12")`, is matched
                // by its function part; a bare `@nox.session` is matched as is, and any other
                // spelling is skipped.
                tree.text(if (it.kind == "call") it.field("function") ?: it else it) == "nox.session"
            } ?: return@mapNotNull null
            // A `name=` string wins over the function name, e.g. `@nox.session(name="lint") def
            // tests()` gives "lint".
            val named = session.field("arguments")?.children.orEmpty()
                .firstOrNull { it.kind == "keyword_argument" && it.field("name")?.let(tree::text) == "name" }
                ?.field("value")?.children?.firstOrNull { it.kind == "string_content" }
            (named ?: definition.field("definition")?.field("name"))?.let(tree::text)
        }
    }
}
