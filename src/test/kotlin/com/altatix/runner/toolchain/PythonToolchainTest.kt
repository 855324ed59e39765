/*
 * Checks what the Python toolchain suggests for small projects built on the fly. Each test passes
 * path-to-content pairs to `project` and asks `RunToolchains.default()`, or a registry holding
 * only a `PythonToolchain` with a chosen search path, for suggestions. It then compares each one
 * rendered by `line`, whose strings read as "folder: command" with "." for the project root. Where
 * an environment matters, `venv` has to run after `project` has written the files, because it sets
 * the executable bit on a file that must already exist.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.runner.line
import com.altatix.runner.project
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class PythonToolchainTest {
    /**
     * Path and empty content as a pair, so the interpreter can be passed straight into `project`
     * as a file entry; `first` is reused below as the interpreter's path inside a folder.
     */
    private val venv = ".venv/bin/python" to ""

    private fun commands(project: FolderView) = RunToolchains.default().suggest(project).map(::line)

    /**
     * Resolves `dir` under the root and then the interpreter path. The default "" resolves to the
     * root itself. `apply` returns the same view, so the call can be chained onto `project(...)`.
     */
    private fun FolderView.venv(dir: String = "") = apply { root.resolve(dir).resolve(venv.first).toFile().setExecutable(true) }

    @Test
    fun `offers or asks for the environment setup`() {
        // One layout per folder: u has a uv lock, p has a poetry lock, r has only requirements,
        // and v has requirements plus an interpreter that `venv("v")` makes executable.
        val p = project(
            "u/pyproject.toml" to "", "u/uv.lock" to "", "p/pyproject.toml" to "", "p/poetry.lock" to "",
            "r/requirements.txt" to "flask\n", "v/requirements.txt" to "flask\n", "v/${venv.first}" to ""
        ).venv("v")
        // Keeps only suggestions that carry a setup state and appends that state in parentheses.
        val setup = RunToolchains.default().suggest(p).filter { it.setup != null }.map { "${line(it)} (${it.setup})" }
        // With no interpreter, r gets a shell line that creates `.venv` and then pip-installs into
        // it, and that step is needed. v reuses its executable interpreter, so its install is only
        // offered.
        assertEquals(
            listOf(
                "p: poetry install (offered)",
                "r: /bin/sh -c python3 -m venv .venv\n.venv/bin/python -m pip install -r requirements.txt (needed)", "u: uv sync (needed)",
                "v: ./.venv/bin/python -m pip install -r requirements.txt (offered)"
            ),
            setup
        )
    }

    @Test
    fun `runs a Django project's server`() {
        // A `manage.py` importing Django's management entry point is enough to get `runserver`.
        val p = project("manage.py" to "from django.core.management import execute_from_command_line\n")
        assertEquals(listOf(".: python3 manage.py runserver"), commands(p))
    }

    @Test
    fun `runs the app a framework leaves in an entry file, or a guarded script`() {
        // `worker.py` has neither a framework app nor a `__main__` guard, so it must produce
        // nothing. The FastAPI instance is named `api`, which is why the expected uvicorn target
        // is `main:api`.
        val p = project(
            "pyproject.toml" to "",
            "main.py" to "from fastapi import FastAPI\napi = FastAPI()\n",
            "app.py" to "import flask\nserver = flask.Flask(__name__)\n",
            "server.py" to "import streamlit as st\nst.write('hi')\n",
            "run.py" to "def main(): pass\n\nif __name__ == '__main__':\n    main()\n",
            "worker.py" to "print('no guard')\n"
        )
        assertEquals(
            listOf(
                ".: python3 -m uvicorn main:api --reload", ".: python3 -m flask --app app run --debug",
                ".: python3 -m streamlit run server.py", ".: python3 run.py"
            ),
            commands(p)
        )
    }

    @Test
    fun `runs packages with a __main__ module`() {
        // `src/a/b/__main__.py` sits two levels under `src` and gets no command. `src/pkg` is run
        // as module `pkg` with `src` on `PYTHONPATH`, while `tool` at the root needs no
        // `PYTHONPATH`.
        val p = project("setup.py" to "", "tool/__main__.py" to "", "src/pkg/__main__.py" to "", "src/a/b/__main__.py" to "")
        val found = RunToolchains.default().suggest(p).map { line(it) to it.definition.env["PYTHONPATH"] }
        assertEquals(listOf(".: python3 -m pkg" to "src", ".: python3 -m tool" to null), found)
    }

    @Test
    fun `runs declared scripts through the project's environment`() {
        // Declares scripts through the standard project table and the poetry, pdm, hatch, pixi,
        // tox and nox formats all at once. `.venv()` then makes the root interpreter executable.
        val p = project(
            venv,
            "pyproject.toml" to """
                [project.scripts]
                serve = "x.cli:main"
                [tool.poetry.scripts]
                legacy = "x.cli:old"
                [tool.pdm.scripts]
                _.env_file = ".env"
                lint = "ruff check ."
                [tool.hatch.envs.test.scripts]
                cov = "pytest --cov"
            """.trimIndent(),
            "pixi.toml" to "[tasks]\nstart = \"python -m x\"\n",
            "tox.ini" to "[tox]\nenvlist = py\n[testenv:docs]\ncommands = sphinx-build\n",
            "noxfile.py" to "import nox\n@nox.session(python=['3.12'])\ndef tests(s): pass\n@nox.session(name='fmt')\ndef format_(s): pass\n"
        ).venv()
        // The pdm `_` entry holds settings and yields no command. Hatch scripts are named
        // `env:script`, tox only exposes the named `testenv:docs`, and a nox `name=` replaces the
        // function name. `pixi install` is filtered out because it is a setup step, not a script.
        assertEquals(
            listOf(
                "./.venv/bin/serve", "./.venv/bin/legacy", "pdm run lint", "hatch run test:cov", "pixi run start",
                "tox -e docs", "nox -s tests", "nox -s fmt"
            ),
            commands(p).map { it.removePrefix(".: ") }.filterNot { it == "pixi install" }
        )
    }

    @Test
    fun `uses the interpreter the project's environment gives`() {
        // A temporary folder holding an executable named `uv` acts as the whole search path.
        val bin = Files.createTempDirectory("bin")
        Files.createFile(bin.resolve("uv")).toFile().setExecutable(true)
        val files = arrayOf("uv.lock" to "", "pyproject.toml" to "[project.scripts]\nserve = 'x:main'\n", "main.py" to "if __name__ == \"__main__\": pass\n")
        // Builds a registry with the Python toolchain alone, whose machine looks for tools only in
        // `path`.
        fun run(path: List<java.nio.file.Path>) =
            RunToolchains(listOf(PythonToolchain { PythonMachine(path) })).suggest(project(*files)).map(::line)
        assertEquals(listOf(".: uv sync", ".: uv run python main.py", ".: uv run serve"), run(listOf(bin)))
        // Without uv, plain python3 runs the file and the console script is out of reach.
        assertEquals(listOf(".: uv sync", ".: python3 main.py"), run(emptyList()))
    }

    @Test
    fun `tests with pytest when the project uses it, else unittest`() {
        // Folders a to i each hint at pytest in a different way: an ini-options table, a
        // `setup.cfg` section, a test extra, a `-r` include with mixed-case `PyTest`, a `[pytest]`
        // section, a `conftest.py`, a poetry dev group, or a dependency group mixing an include
        // entry with plain names. Folder e only lists `requests`.
        val p = project(
            "a/pyproject.toml" to "[tool.pytest.ini_options]\naddopts = '-q'\n",
            "b/setup.cfg" to "[tool:pytest]\ntestpaths = tests\n",
            "c/setup.py" to "from setuptools import setup\nsetup(extras_require={'test': ['pytest>=7']})\n",
            "d/requirements.txt" to "-r requirements-dev.txt\n", "d/requirements-dev.txt" to "PyTest==8\n",
            "e/pyproject.toml" to "[project]\ndependencies = ['requests']\n",
            "f/tox.ini" to "[pytest]\n", "g/setup.py" to "", "g/conftest.py" to "",
            "h/pyproject.toml" to "[tool.poetry.group.dev.dependencies]\npytest = '^8'\n",
            "i/pyproject.toml" to "[dependency-groups]\ndev = [{include-group = 'x'}, 'pytest-cov', 'pytest']\n"
        )
        val tests = "abcdefghi".map { "$it/tests/test_$it.py" }
        val commands = RunToolchains.default().tests(p, tests).map { "${it.cwd}: ${it.argv.joinToString(" ")}" }
        // The expected line uses the folder letter as cwd and drops "x/" from the path, for
        // example "a/tests/test_a.py" → "a: python3 -m pytest tests/test_a.py". Folder e gets
        // `unittest` instead.
        assertEquals(tests.map { "${it[0]}: python3 -m ${if (it[0] == 'e') "unittest" else "pytest"} ${it.drop(2)}" }, commands)
    }
}
