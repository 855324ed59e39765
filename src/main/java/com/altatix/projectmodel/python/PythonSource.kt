/*
 * Parses a Python module once with the shared syntax parser and answers three questions from its
 * tree: which top-level packages it imports, whether it has a top-level __main__ guard, and which
 * module-level variable is bound to a call of a given name. Imports are gathered by walking the
 * whole tree, relative ones excluded, while the guard and the assignments are looked for only
 * among the module's top-level statements.
 */
package com.altatix.projectmodel.python

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** What a Python module's code shows: its imports, a `__main__` guard, and its module-level app objects. */
class PythonSource private constructor(private val tree: SyntaxTree) {
    /** A module-level `name = Callee(...)`. */
    data class Assignment(val name: String, val callee: String)

    /** The first name of every absolute import. */
    val imports: Set<String> =
        tree.root.walk().flatMap { node ->
            when (node.kind) {
                // `import a.b as c` names an aliased_import whose name field is the dotted name.
                "import_statement" -> node.children.map { it.field("name") ?: it }
                "import_from_statement" -> listOfNotNull(node.field("module_name")?.takeIf { it.kind == "dotted_name" })
                else -> emptyList()
            }
        }.mapNotNull { it.children.firstOrNull()?.let(tree::text) }.toSet()

    /** Whether the module has an `if __name__ == "__main__":` block at its top level. */
    val mainGuard: Boolean =
        tree.root.children.any { statement ->
            statement.kind == "if_statement" &&
                statement.field("condition")?.let { tree.text(it).filterNot(Char::isWhitespace) } in GUARDS
        }

    /** The first module-level `name = Callee(...)` or `name = module.Callee(...)` with Callee in [callees]. */
    fun assigned(callees: Collection<String>): Assignment? =
        tree.root.children.asSequence()
            .filter { it.kind == "expression_statement" }
            .mapNotNull { it.children.firstOrNull()?.takeIf { node -> node.kind == "assignment" } }
            .mapNotNull { assignment ->
                val name = assignment.field("left")?.takeIf { it.kind == "identifier" } ?: return@mapNotNull null
                // Only a direct call counts: app = Flask(__name__) or app = flask.Flask(...).
                val function = assignment.field("right")?.takeIf { it.kind == "call" }?.field("function")
                // For the attribute form only the last name is compared, so x.y.Flask(...) gives
                // callee "Flask".
                val callee: SyntaxNode? = when (function?.kind) {
                    "identifier" -> function
                    "attribute" -> function.field("attribute")
                    else -> null
                }
                // An assignment whose callee is not in callees is skipped, and the search moves on
                // to the next statement.
                callee?.let { Assignment(tree.text(name), tree.text(it)) }?.takeIf { it.callee in callees }
            }
            .firstOrNull()

    companion object {
        // Conditions are compared with all whitespace removed, so `__name__ == '__main__'` matches
        // at any spacing; other spellings, such as with parentheses, do not.
        private val GUARDS =
            setOf("__name__==\"__main__\"", "__name__=='__main__'", "\"__main__\"==__name__", "'__main__'==__name__")

        fun parse(text: String): PythonSource = PythonSource(SyntaxParser.parse("python", text))
    }
}
