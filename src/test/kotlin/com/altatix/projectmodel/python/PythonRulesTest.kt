/*
 * Checks the Python readers: source facts through PythonSource, requirement names through
 * PythonDependencies, and INI sections through PythonIni.
 */
package com.altatix.projectmodel.python

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class PythonRulesTest {
    @Test
    fun `reads real code`() {
        val code = PythonSource.parse(
            """
            # Grüße 😀: offsets are UTF-8 bytes
            import os.path as p, sys
            from . import views
            from .models import Item
            from litestar import Litestar
            try:
                import ujson
            except ImportError:
                pass
            def main():
                if __name__ == "__main__":
                    pass
            handler = make_handler()
            app: Litestar = litestar.Litestar(route_handlers=[])
            other = Litestar()
            """.trimIndent()
        )
        // Relative imports are left out, os.path counts as os, and an import inside try counts
        // too.
        assertEquals(setOf("os", "sys", "litestar", "ujson"), code.imports)
        // A __name__ guard inside a function does not count.
        assertFalse(code.mainGuard)
        // The annotated app assignment from litestar.Litestar matches first, and handler matches
        // none of the listed names.
        assertEquals(PythonSource.Assignment("app", "Litestar"), code.assigned(setOf("FastAPI", "Litestar")))
        assertNull(code.assigned(setOf("FastAPI")))
    }

    @Test
    fun `normalises requirement lines`() {
        val lines = listOf(
            "Foo_Bar.baz[extra] >= 1.0; python_version < '3.12'  # pinned", "name @ https://x.org/n.whl", "pytest",
            "", "# comment", "-r dev.txt", "--index-url https://x.org", "git+https://x.org/a.git", "./local"
        )
        // Names are lowercased with _ and . turned into -, and extras, markers and comments are
        // dropped; blank lines, options, URLs and paths give null.
        assertEquals(listOf("foo-bar-baz", "name", "pytest", null, null, null, null, null, null), lines.map(PythonDependencies::requirement))
    }

    @Test
    fun `reads ini files as configparser does`() {
        val ini = PythonIni.parse("; top\n[tool:pytest]\nTestPaths =\n    tests\n    # skipped\n    more\naddopts: -q\n[testenv:docs]\n")
        // Keys are lowercased and : works as =. Continuation lines join with newlines after the
        // empty first value, and comment lines inside them are skipped.
        assertEquals(mapOf("tool:pytest" to mapOf("testpaths" to "\ntests\nmore", "addopts" to "-q"), "testenv:docs" to emptyMap()), ini.sections)
    }
}
