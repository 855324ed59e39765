/*
 * Builds run suggestions, setup tasks and test commands for a Python project whose directory is
 * the parent of a given manifest. Every path starts with resolve, which asks PythonInterpreter for
 * a command through a PythonProjectView built on a fresh call to the machine supplier, and falls
 * back to python3. suggest lists its results in a fixed order: an environment setup task and env
 * file, then Django, framework or guarded entry files, then `python -m` packages, then declared
 * scripts from scripts(). test chooses between pytest and unittest from config files, ini
 * sections, declared dependencies or setup.py keywords.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.PythonConsole
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.PythonIni
import com.altatix.projectmodel.python.PythonInterpreter
import com.altatix.projectmodel.python.PythonSource
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.projectmodel.python.script.PythonScripts
import com.altatix.sourceparser.SyntaxParser

/**
 * Python runs: environment setup, the app entries a framework leaves in the
 * code, packages with a `__main__.py`, declared scripts, and pytest or unittest.
 */
class PythonToolchain(
    private val machine: () -> PythonMachine = { PythonMachine.current() }
) : RunToolchain {
    override val id = "python"
    override val label = "Python"

    // Any of these names marks a project: suggest and test both work in the manifest's parent
    // directory, not in the file itself.
    override val manifests =
        setOf(
            "manage.py",
            "pyproject.toml",
            "requirements.txt",
            "Pipfile",
            "setup.py",
            "environment.yml",
            "environment.yaml",
            "pixi.toml"
        )

    // The three pytest config names also force pytest in test by name alone, while setup.cfg and
    // tox.ini count only when they hold a pytest section.
    override val testManifests: Set<String> =
        manifests + setOf("pytest.ini", "pytest.toml", ".pytest.toml", "setup.cfg", "tox.ini")

    override val testExtensions = setOf("py")

    // Results are ordered, and MAX_PROGRAMS caps entry programs against the total built so far, so
    // earlier setup items use up entry slots.
    override fun suggest(
        manifest: String,
        project: ProjectFiles
    ): List<RunSuggestion> {
        val directory = ProjectFiles.parent(manifest)
        // The command may be several words; program and test keep them all, with the first as the
        // executable.
        val python = interpreter(directory, project)
        // base prefixes every name: directory "services/api" gives "api", and an empty directory
        // at the project root uses the project name.
        val base = directory.substringAfterLast('/').ifEmpty { project.name }
        // Every program runs in the manifest's directory with PYTHONUNBUFFERED=1, so Python writes
        // its output unbuffered and it shows as it is printed.
        fun program(
            name: String,
            arguments: List<String>,
            reason: String
        ) = RunSuggestion(
            definition =
                RunConfigurationRequest(
                    name = "$base: $name",
                    launch =
                        RunLaunch(
                            executable = python.first(),
                            args = python.drop(1) + arguments
                        ),
                    cwd = ProjectFiles.cwd(directory),
                    env = mapOf("PYTHONUNBUFFERED" to "1")
                ),
            reason = reason
        )

        return buildList {
            // listOfNotNull drops whichever of the setup task and env file task is absent.
            addAll(listOfNotNull(setup(directory, base, python, project), SetupTasks.envFile(base, directory, project)))

            val manage = project.read(ProjectFiles.join(directory, "manage.py"))
            // A manage.py that does not import django yields no runserver.
            if (manage != null && "django" in PythonSource.parse(manage).imports) {
                add(program("runserver", listOf("manage.py", "runserver"), "Django project"))
            }

            // Conventional entry files, read until enough programs are found.
            for (entry in ENTRIES) {
                // The check runs before each entry: with a setup task, an env file and runserver
                // already present (size 3), at most three entry programs are added.
                if (size >= MAX_PROGRAMS) break
                val source = project.read(ProjectFiles.join(directory, entry)) ?: continue
                // "app/main.py" becomes module "app.main" and display name "main"; both
                // "app/main.py" and "src/main.py" share the name "main".
                val module = entry.removeSuffix(".py").replace('/', '.')
                val name = entry.substringAfterLast('/').removeSuffix(".py")
                val code = PythonSource.parse(source)
                val asgi = code.assigned(ASGI)
                val sanic = code.assigned(SANIC)
                val celery = code.assigned(CELERY)
                // The when order decides when a file matches several kinds: an ASGI app wins over
                // Flask, Sanic, Streamlit, Gradio and Celery, and a `__main__` guard counts only
                // when none of them match.
                add(
                    when {
                        // uvicorn needs module:attribute, so `api = FastAPI()` in app.py gives
                        // "app:api", with the class name as the reason.
                        asgi != null ->
                            program(
                                "uvicorn $name",
                                listOf("-m", "uvicorn", "$module:${asgi.name}", "--reload"),
                                "${asgi.callee} app"
                            )
                        // Flask gets only the module with --app and finds the application itself,
                        // so the assigned name is not used.
                        code.assigned(FLASK) != null ->
                            program(
                                "flask $name",
                                listOf("-m", "flask", "--app", module, "run", "--debug"),
                                "Flask app"
                            )
                        // Sanic takes module:attribute like uvicorn; --dev starts it in
                        // development mode.
                        sanic != null ->
                            program(
                                "sanic $name",
                                listOf("-m", "sanic", "$module:${sanic.name}", "--dev"),
                                "Sanic app"
                            )
                        "streamlit" in code.imports ->
                            program("streamlit $name", listOf("-m", "streamlit", "run", entry), "Streamlit app")
                        "gradio" in code.imports ->
                            program("gradio $name", listOf(entry), "Gradio app")
                        // The Celery app is passed as -A module:attribute, so the worker loads
                        // that instance.
                        celery != null ->
                            program(
                                "celery $name",
                                listOf("-m", "celery", "-A", "$module:${celery.name}", "worker", "--loglevel=INFO"),
                                "Celery worker"
                            )

                        // Otherwise only a script with a `__main__` guard is a program.
                        code.mainGuard -> program(name, listOf(entry), "Python script with a __main__ guard")
                        else -> continue
                    }
                )
            }

            // Packages runnable with `python -m`.
            for (file in project.under(directory).filter { PACKAGE_MAIN.matches(it) }.sorted().take(MAX_PROGRAMS)) {
                // "src/tool/__main__.py" gives module "tool". The package cap is separate: up to
                // MAX_PROGRAMS packages come after any number of entry programs, in sorted path
                // order.
                val mod = file.removeSuffix("/__main__.py").removePrefix("src/")
                val suggestion = program(mod.replace('/', '.'), listOf("-m", mod.replace('/', '.')), "Python package with a __main__.py")
                add(
                    if (file.startsWith("src/")) {
                        // In a src layout the package sits under src, so PYTHONPATH=src lets `-m
                        // tool` import it from the directory without installing it.
                        suggestion.copy(
                            definition = suggestion.definition.copy(env = suggestion.definition.env + ("PYTHONPATH" to "src"))
                        )
                    } else {
                        suggestion
                    }
                )
            }

            // Declared scripts, at most MAX_SCRIPTS from each source.
            for ((source, bound) in scripts(directory, project).groupBy { it.script.source }) {
                for (script in bound.take(MAX_SCRIPTS)) {
                    add(RunSuggestion(definition = script.definition, reason = reason(source, script.script.name)))
                }
            }
        }
    }

    /**
     * The scripts and tasks this project declares, each bound to a run configuration.
     *
     * An installed console entry runs through the project's interpreter; a console
     * entry that is not reachable that way is left out.
     */
    fun scripts(
        dir: String,
        project: ProjectFiles
    ): List<PythonScriptRun> {
        val python = interpreter(dir, project)
        val base = dir.substringAfterLast('/').ifEmpty { project.name }
        // An installed script runs through the interpreter via PythonConsole.words, which may give
        // null; a non-installed one is its bare program. When words gives null, only non-console
        // sources fall back to the bare program, and a console entry is dropped.
        return PythonScripts.of(view(dir, project), project.under(dir)).mapNotNull { script ->
            val command =
                (if (script.installed) PythonConsole.words(python, script.program) else listOf(script.program))
                    ?: listOf(script.program).takeIf { script.source !in CONSOLE }
                    ?: return@mapNotNull null

            // A grouped script is shown as group:name, e.g. group "lint" and name "check" give
            // "lint:check".
            val name = script.group?.let { "$it:${script.name}" } ?: script.name
            // The first word becomes the executable and the rest, including the script's own args,
            // become arguments.
            val words = command + script.args
            PythonScriptRun(
                script =
                    script,
                definition =
                    RunConfigurationRequest(
                        // Console entries go by their own name; other sources are named before it.
                        name = if (script.source in CONSOLE) "$base: $name" else "$base: ${script.source} $name",
                        launch = RunLaunch(executable = words.first(), args = words.drop(1)),
                        cwd = ProjectFiles.cwd(dir),
                        env = mapOf("PYTHONUNBUFFERED" to "1")
                    )
            )
        }
    }

    /** Why a script is offered, by where it was declared. */
    private fun reason(
        source: String,
        name: String
    ) = when (source) {
        in CONSOLE ->
            "pyproject.toml script \"$name\""

        "pdm" ->
            "[tool.pdm.scripts] \"$name\""

        "hatch" ->
            "Hatch script \"$name\""
        "pixi" ->
            "pixi task \"$name\""
        "tox" ->
            "tox environment \"$name\""
        "nox" ->
            "nox session \"$name\""

        else -> "$source \"$name\""
    }

    // The first match wins, from uv, poetry, pdm and pixi through Pipfile to requirements.txt. The
    // made flag reads true for an environment folder present, false for missing (Setup.NEEDED),
    // and null when the state is not checked (Setup.OFFERED).
    private fun setup(
        directory: String,
        base: String,
        python: List<String>,
        project: ProjectFiles
    ): RunSuggestion? {
        fun has(file: String) = project.exists(ProjectFiles.join(directory, file))

        fun hasFolder(folder: String) = project.hasFolder(ProjectFiles.join(directory, folder))
        return when {
            // uv counts as set up when .venv exists beside uv.lock.
            has("uv.lock") -> task(base, directory, "sync", tool("uv", "sync"), hasFolder(".venv"), "uv.lock")
            has("poetry.lock") -> {
                // Only an in-project .venv counts; without one the state is unknown.
                val inside = if (hasFolder(".venv")) true else null
                task(base, directory, "install", tool("poetry", "install"), inside, "poetry.lock")
            }
            // pdm counts as set up with either a .venv or a __pypackages__ folder.
            has("pdm.lock") ->
                task(base, directory, "install", tool("pdm", "install"), hasFolder(".venv") || hasFolder("__pypackages__"), "pdm.lock")
            // A pixi.lock alone is enough, but the reason still names pixi.toml.
            has("pixi.lock") || has("pixi.toml") ->
                task(base, directory, "install", tool("pixi", "install"), hasFolder(".pixi"), "pixi.toml")

            // The pipenv environment lives outside the directory, so its state is left unknown
            // (null).
            has("Pipfile") -> task(base, directory, "install", tool("pipenv", "install"), null, "Pipfile")

            // requirements.txt: create a .venv when no interpreter was resolved,
            // or install into the resolved virtualenv.
            !has("requirements.txt") -> null
            // python3 is the fallback resolve gives when no interpreter is found, so the task
            // first creates .venv and then installs into it; made=false marks it as needed.
            python == listOf("python3") ->
                task(
                    base,
                    directory,
                    "install",
                    Shell.script("python3 -m venv .venv", ".venv/bin/python -m pip install -r requirements.txt"),
                    false,
                    "requirements.txt"
                )
            // A single word such as "./.venv/bin/python" is a resolved virtualenv, and pip
            // installs into it. A multi-word or system interpreter gets no task.
            python.size == 1 && python.first().endsWith("venv/bin/python") ->
                task(base, directory, "install", tool(python.first(), "-m", "pip", "install", "-r", "requirements.txt"), true, "requirements.txt")
            else -> null
        }
    }

    override fun test(
        manifest: String,
        project: ProjectFiles,
        tests: List<String>
    ): TestCommand? {
        val directory = ProjectFiles.parent(manifest)
        val python = interpreter(directory, project)
        // Tests arrive relative to the project root, but the command runs in the directory, so
        // "api/tests/test_x.py" with directory "api" becomes "tests/test_x.py".
        val files = tests.map { if (directory.isEmpty()) it else it.removePrefix("$directory/") }
        // The signals are tried from cheap to costly and stop at the first hit, so setup.py is
        // parsed only when no config file or declared dependency names pytest.
        val pytest =
            manifest.substringAfterLast('/') in setOf("pytest.ini", "pytest.toml", ".pytest.toml") ||
                listOf("conftest.py", "pytest.ini", "pytest.toml", ".pytest.toml", "tests/conftest.py")
                    .any { project.exists(ProjectFiles.join(directory, it)) } ||
                INI_PYTEST.any { (file, section) ->
                    project.read(ProjectFiles.join(directory, file))
                        ?.let { PythonIni.parse(it).sections.containsKey(section) } == true
                } ||
                declaresPytest(directory, project)

        // For example ["python3", "-m", "pytest", "tests/test_x.py"]. With no test files, only the
        // module is passed and pytest or unittest uses its own discovery.
        return TestCommand(
            toolchain = id,
            cwd = ProjectFiles.cwd(directory),
            argv = python + listOf("-m", if (pytest) "pytest" else "unittest") + files
        )
    }

    private fun declaresPytest(
        directory: String,
        project: ProjectFiles
    ): Boolean {
        val projectView = view(directory, project)

        // A pytest tool section in the project view is enough on its own.
        if (projectView.tool(PYTEST) != null) return true
        if (PythonDependencies.has(PythonDependencies.declared(projectView, project.under(directory)), PYTEST)) return true
        val source = project.read(ProjectFiles.join(directory, "setup.py")) ?: return false
        // setup.py that fails to parse counts as not declaring pytest, not as an error.
        val tree = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: return false
        // Only strings inside the values of the SETUP_REQUIRES keywords are checked, so the dict
        // keys in extras_require are read too. Each string is reduced by
        // PythonDependencies.requirement and compared with "pytest".
        return tree.root.walk()
            .filter { it.kind == "keyword_argument" && it.field("name")?.let(tree::text) in SETUP_REQUIRES }
            .flatMap { it.walk() }
            .filter { it.kind == "string_content" }
            .any { PythonDependencies.requirement(tree.text(it)) == PYTEST }
    }

    /** The command that starts the project's interpreter. */
    private fun interpreter(
        directory: String,
        project: ProjectFiles
    ): List<String> = resolve(directory, project).run

    /** The [PythonProjectView] of a project, bound to the machine we are on. */
    fun view(
        dir: String,
        project: ProjectFiles
    ): PythonProjectView = PythonProjectView(
        dir,
        project,
        project.root,
        machine()
    )

    /** The interpreter a run would launch. */
    fun resolve(
        dir: String,
        project: ProjectFiles
    ): ResolvedPython {
        val resolved = PythonInterpreter.resolve(view(dir, project))
        // A multi-word run command is kept as PythonInterpreter built it.
        if (resolved.run.size > 1) return resolved

        // No interpreter path gives bare python3, which setup then treats as "no environment yet".
        val python = resolved.python ?: return resolved.copy(run = listOf("python3"))
        val folder = project.root.resolve(dir).normalize()
        // An interpreter under the project root becomes relative to the run directory: root /p,
        // dir "api" and /p/api/.venv/bin/python give "./.venv/bin/python", with backslashes turned
        // into slashes so the path reads the same on Windows.
        return resolved.copy(
            run =
                listOf(
                    if (python.startsWith(project.root)) {
                        "./${folder.relativize(python).toString().replace('\\', '/')}"
                    } else {
                        // An interpreter outside the project root keeps its absolute path.
                        python.toString()
                    }
                )
        )
    }

    // Only made == false yields the "not set up" reason and Setup.NEEDED; true and null both offer
    // the task.
    private fun task(
        base: String,
        directory: String,
        what: String,
        launch: RunLaunch,
        made: Boolean?,
        file: String
    ) = RunSuggestion(
        definition =
            RunConfigurationRequest(
                name = "$base: $what",
                launch = launch,
                cwd = ProjectFiles.cwd(directory),
                env = mapOf("PYTHONUNBUFFERED" to "1")
            ),
        reason =
            if (made == false) {
                "Not set up yet (no environment here): run this before its programs"
            } else {
                "Installs what $file names"
            },
        setup = if (made == false) Setup.NEEDED else Setup.OFFERED
    )

    // tool("uv", "sync") runs uv with the argument sync.
    private fun tool(vararg command: String) = RunLaunch(executable = command.first(), args = command.drop(1))

    private companion object {
        // Each pair names an ini file and the section whose presence means pytest.
        val INI_PYTEST: List<Pair<String, String>> =
            listOf("setup.cfg" to "tool:pytest", "tox.ini" to "pytest")

        const val PYTEST = "pytest"

        // setup() keywords whose values list requirements.
        val SETUP_REQUIRES: Set<String> =
            setOf("install_requires", "tests_require", "extras_require", "setup_requires")

        // MAX_PROGRAMS is counted against all suggestions so far for entries, but used as a plain
        // cap for packages.
        const val MAX_PROGRAMS = 6
        const val MAX_SCRIPTS = 20

        // Scripts these sources hand over carry no command of their own: reaching
        // them means running the environment's console script.
        val CONSOLE = setOf("project", "poetry")

        // matches() needs the whole path, so only a package one level down, or directly under
        // src/, qualifies.
        val PACKAGE_MAIN = Regex("""(?:src/)?[A-Za-z_]\w*/__main__\.py""")

        // Program entries a convention already names.
        val ENTRIES =
            listOf(
                "main.py",
                "app.py",
                "server.py",
                "run.py",
                "worker.py",
                "tasks.py",
                "celery_app.py",
                "app/main.py",
                "src/main.py",
                "src/app.py"
            )

        // These are the names assigned() looks for; in suggest their order sets which framework a
        // file is treated as.
        val ASGI = setOf("FastAPI", "Starlette", "Litestar", "Quart")
        val FLASK = setOf("Flask")
        val SANIC = setOf("Sanic")
        val CELERY = setOf("Celery")
    }
}
