/*
 * Collects the normalised names a Python project declares from pyproject.toml (project
 * dependencies and optional-dependencies, dependency-groups and Poetry tables) and from
 * requirements*.txt files, so has() can test for a package whatever its spelling. Requirement
 * strings are cut down to their leading name, while Poetry tables contribute their keys.
 */
package com.altatix.projectmodel.python

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.PythonProjectView
import tools.jackson.databind.JsonNode

/** The packages a Python project declares, by PEP 503 normalised name. */
object PythonDependencies {
    // A PEP 508 name, then what may follow it: extras, a version, markers or a URL.
    private val NAME = Regex("""^([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)(?=\s|$|[\[(;@<>=!~])""")
    /**
     * matches() needs the whole path, so requirements-dev.txt counts but ci/requirements.txt does
     * not.
     */
    private val REQUIREMENTS = Regex("""requirements[^/]*\.txt""")

    /** The normalised name a requirement line names; null for blanks, comments, options and paths. */
    fun requirement(text: String): String? {
        // Inline comments are cut first; lines starting with -, such as -r other.txt or -e ., give
        // null.
        val line = text.substringBefore('#').trim()
        if (line.isEmpty() || line.startsWith("-")) return null
        // "Django[argon2]>=4 ; python_version>'3'" gives "django"; a path such as ./pkg fails NAME
        // and gives null.
        return NAME.find(line)?.groupValues?.get(1)?.let(::normalise)
    }

    /** The names the pyproject.toml of [view] and the requirements*.txt among [files] declare. */
    fun declared(view: PythonProjectView, files: List<String>): Set<String> {
        val pyproject = view.pyproject
        val poetry = view.tool("poetry")
        val lines =
            strings(pyproject?.get("project")?.get("dependencies")) +
                values(pyproject?.get("project")?.get("optional-dependencies")).flatMap(::strings) +
                values(pyproject?.get("dependency-groups")).flatMap(::strings) +
                files.filter { REQUIREMENTS.matches(it) }
                    .flatMap { view.project.read(ProjectFiles.join(view.dir, it))?.lines().orEmpty() }
        // Poetry keys its tables by name; "python" there is the interpreter's version.
        val tables = listOfNotNull(poetry?.get("dependencies"), poetry?.get("dev-dependencies")) +
            values(poetry?.get("group")).mapNotNull { it.get("dependencies") }
        // Non-table entries are ignored, and "python" is removed only after normalising.
        val keys = tables.filter { it.isObject }.flatMap { it.propertyNames() }.map(::normalise) - "python"
        return lines.mapNotNull(::requirement).toSet() + keys
    }

    /** Whether [declared] holds [name], compared normalised. */
    fun has(declared: Set<String>, name: String): Boolean = normalise(name) in declared

    /**
     * "Foo__Bar.baz" becomes "foo-bar-baz": each run of separators becomes one hyphen.
     */
    private fun normalise(name: String) = name.lowercase().replace(Regex("[-_.]+"), "-")

    /**
     * Empty for a null or non-table node.
     */
    private fun values(node: JsonNode?): List<JsonNode> = node?.takeIf { it.isObject }?.values()?.toList().orEmpty()

    /**
     * Non-string items of the array are skipped.
     */
    private fun strings(node: JsonNode?): List<String> =
        node?.takeIf { it.isArray }?.values()?.filter { it.isString }?.map { it.stringValue() }.orEmpty()
}
