/*
 * Collects IntelliJ run configurations from a project's .idea folder, inline .run.xml files and
 * the workspace file, and converts each supported type into a run suggestion. suggest gathers the
 * file paths, read parses each file and picks out its configuration elements, and runner
 * dispatches on the type attribute to a per-type builder. Each builder turns XML options into a
 * Launch of command, root-relative working directory and environment. Shared helpers handle path
 * macros (place), paths relative to the working directory (relative), and wrapping raw parameter
 * text in a shell command line (command).
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SafeXml
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import org.w3c.dom.Element

/**
 * Reads IntelliJ run configurations from .idea/ and turns the supported ones into run suggestions.
 */
class IntelliJRunConfigurations {
    /**
     * Shared results come first, in file order, followed by the workspace ones; configurations
     * with the same name are not merged.
     */
    fun suggest(project: ProjectFiles): List<Found> {
        val shared = sharedFiles(project)
            .flatMap { read(project, it, "ProjectRunConfigurationManager") }
        val own = read(project, WORKSPACE, "RunManager")
        return shared + own
    }

    /**
     * Each of the two sources is capped at MAX_FILES on its own. The folder listing is sorted
     * before the cap, so it keeps the first 200 names alphabetically.
     */
    private fun sharedFiles(project: ProjectFiles): List<String> {
        val folder = project.root.resolve(SHARED)
        val inFolder = if (Files.isDirectory(folder))
            Files.list(folder).use { files ->
                files
                    .filter { it.name.endsWith(".xml") }
                    .map { "$SHARED/${it.name}" }
                    .sorted()
                    .limit(MAX_FILES.toLong())
                    .toList()
            }
        else emptyList()
        val inline = project.files
            .filter { it.endsWith(".run.xml") }
            .take(MAX_FILES)
        return inFolder + inline
    }

    /**
     * A missing file or unparsable XML yields an empty list rather than an error.
     */
    private fun read(project: ProjectFiles, file: String, component: String): List<Found> {
        val text = project.read(file) ?: return emptyList()
        val document = SafeXml.parse(text) ?: return emptyList()
        // In the workspace file only configurations directly under the component with the given
        // name count. Other files take every configuration element that SafeXml.elements returns.
        val configurations = if (file == WORKSPACE)
            SafeXml.elements(document, "component")
                .filter { it.getAttribute("name") == component }
                .flatMap { children(it, "configuration") }
        else
            SafeXml.elements(document, "configuration")
        // runCatching drops only the configuration whose conversion threw, so one malformed entry
        // cannot hide the rest of the file.
        return configurations
            .filter { it.getAttribute("default") != "true" }
            .mapNotNull { configuration ->
                runCatching { runner(project, configuration) }
                    .getOrNull()?.let { Found(file, it) }
            }
    }

    /**
     * Returns null for a blank name, an unsupported type, or when the type builder cannot produce
     * a launch. The temporary flag only changes the label text.
     */
    private fun runner(project: ProjectFiles, configuration: Element): RunSuggestion? {
        val name = configuration.getAttribute("name").ifBlank { return null }
        val options = Options(configuration)
        val launch = when (configuration.getAttribute("type")) {
            "ShConfigurationType" -> shell(project, options)
            "PythonConfigurationType" -> python(project, configuration, options)
            "GoApplicationRunConfiguration" -> go(project, configuration)
            "GradleRunConfiguration" -> gradle(project, configuration)
            "MavenRunConfiguration" -> maven(project, configuration)
            "js.build_tools.npm" -> npm(project, configuration)
            else -> return null
        } ?: return null
        val (runLaunch, cwd, env) = launch
        val temporary = configuration.getAttribute("temporary") == "true"
        return RunSuggestion(
            RunConfigurationRequest(name, runLaunch, ProjectFiles.cwd(cwd), env),
            if (temporary) "Run in IntelliJ" else "IntelliJ run configuration",
        )
    }

    /**
     * Task names are required. Without a wrapper the command is plain gradle run in the project
     * folder.
     */
    private fun gradle(project: ProjectFiles, configuration: Element): Launch? {
        val settings = children(configuration, "ExternalSystemSettings").firstOrNull() ?: return null
        val options = Options(settings)
        val dir = place(project, options.get("externalProjectPath") ?: PROJECT_DIR) ?: return null
        val tasks = options.list("taskNames").ifEmpty { return null }
        // Use the first runnable gradlew found walking up from the project folder.
        val wrapper = project.upwards(dir).firstOrNull { project.runnable(ProjectFiles.join(it, "gradlew")) }
        // For example, with dir "app/sub" and gradlew found in "app", the command runs from "app"
        // as ./gradlew -p sub <tasks>.
        val (executable, cwd, prefix) = when (wrapper) {
            null -> Triple("gradle", dir, emptyList())
            dir -> Triple("./gradlew", dir, emptyList())
            else -> Triple("./gradlew", wrapper, listOf("-p", relative(wrapper, dir)))
        }
        return Launch(
            command(executable, prefix + tasks, options.get("scriptParameters")),
            cwd,
            options.map("env"),
        )
    }

    private fun maven(project: ProjectFiles, configuration: Element): Launch? {
        // getElementsByTagName searches all descendants and takes the first match, unlike the
        // direct-child lookups used elsewhere.
        val parameters = configuration.getElementsByTagName("MavenRunnerParameters").item(0) as? Element ?: return null
        val options = Options(parameters)
        val dir = place(project, options.get("workingDirPath") ?: PROJECT_DIR) ?: return null
        val goals = options.list("goals").ifEmpty { return null }
        // mvnw is looked for only in the working directory itself, not in parent folders as gradle
        // does.
        val executable = if (project.runnable(ProjectFiles.join(dir, "mvnw"))) "./mvnw" else "mvn"
        // Profiles ["dev","ci"] become the two arguments -P dev,ci. With no profiles nothing is
        // added.
        val profiles = options.list("profiles").takeIf { it.isNotEmpty() }
            ?.let { listOf("-P", it.joinToString(",")) }.orEmpty()
        return Launch(RunLaunch(executable = executable, args = goals + profiles), dir, emptyMap())
    }

    private fun npm(project: ProjectFiles, configuration: Element): Launch? {
        // The manifest path must resolve inside the project, and its parent folder becomes the
        // working directory.
        val packageJson = value(configuration, "package-json") ?: return null
        val manifest = place(project, packageJson) ?: return null
        val dir = ProjectFiles.parent(manifest)
        val subcommand = value(configuration, "command") ?: "run"
        val scripts = children(configuration, "scripts")
            .flatMap { children(it, "script") }
            .mapNotNull { it.getAttribute("value").takeIf(String::isNotBlank) }
        // Only the last path segment is kept, so "/usr/local/bin/pnpm" gives "pnpm". Any name
        // outside MANAGERS falls back to npm.
        val packageManager = value(configuration, "package-manager")
            ?.substringAfterLast('/')?.takeIf { it in MANAGERS } ?: "npm"
        return Launch(
            command(packageManager, listOf(subcommand) + scripts, value(configuration, "arguments")),
            dir,
            envs(configuration),
        )
    }

    private fun shell(project: ProjectFiles, options: Options): Launch? {
        // An absent directory means the project root (""). A directory that is present but cannot
        // be placed inside the project drops the whole configuration.
        val cwd = options.get("SCRIPT_WORKING_DIRECTORY")
            ?.let { place(project, it) ?: return null }.orEmpty()
        if (options.get("EXECUTE_SCRIPT_FILE") == "false") {
            // Inline script text is run by the shell itself.
            val text = options.get("SCRIPT_TEXT") ?: return null
            return Launch(RunLaunch(mode = "shell", shell = "/bin/sh", command = text), cwd, emptyMap())
        }
        val script = options.get("SCRIPT_PATH")?.let { place(project, it) } ?: return null
        val rel = relative(cwd, script)
        val interpreter = options.get("INTERPRETER_PATH")
        val launch = if (interpreter != null) command(
            interpreter,
            words(options.get("INTERPRETER_OPTIONS")) + rel,
            options.get("SCRIPT_OPTIONS"),
        ) else command(
            if (rel.contains('/')) rel else "./$rel",
            emptyList(),
            options.get("SCRIPT_OPTIONS"),
        )
        return Launch(launch, cwd, emptyMap())
    }

    private fun python(project: ProjectFiles, configuration: Element, options: Options): Launch? {
        val cwd = options.get("WORKING_DIRECTORY")
            ?.let { place(project, it) ?: return null }.orEmpty()
        // In module mode the target is passed to -m unchanged. Otherwise it is a script path that
        // must resolve inside the project and is made relative to cwd.
        val target = options.get("SCRIPT_NAME") ?: return null
        val module = options.get("MODULE_MODE") == "true"
        val what = if (module) listOf("-m", target)
        else listOf(relative(cwd, place(project, target) ?: return null))
        // A virtual environment under the working directory is preferred, .venv before venv, with
        // python3 as the fallback.
        val interpreter = listOf(".venv/bin/python", "venv/bin/python")
            .firstOrNull { project.runnable(ProjectFiles.join(cwd, it)) } ?: "python3"
        return Launch(
            command(interpreter, words(options.get("INTERPRETER_OPTIONS")) + what, options.get("PARAMETERS")),
            cwd,
            envs(configuration),
        )
    }

    private fun go(project: ProjectFiles, configuration: Element): Launch? {
        val cwd = value(configuration, "working_directory")
            ?.let { place(project, it) ?: return null }.orEmpty()
        return Launch(
            command("go", listOf("run", when (value(configuration, "kind") ?: "PACKAGE") {
                "PACKAGE" -> value(configuration, "package") ?: return null
                "FILE" -> relative(cwd, place(project, value(configuration, "filePath") ?: return null) ?: return null)
                "DIRECTORY" -> relative(cwd, place(project, value(configuration, "directory") ?: return null) ?: return null)
                    .let { if (it.isEmpty()) "." else if (it.startsWith("../")) it else "./$it" }
                else -> return null
            }), value(configuration, "parameters")),
            cwd,
            envs(configuration),
        )
    }

    /**
     * With no extra parameters the launch is a direct exec. Otherwise, for example, npm with [run,
     * dev] and "--port 3000" becomes each word passed through Shell::quote, joined by spaces, then
     * " --port 3000", run by /bin/sh.
     */
    private fun command(executable: String, args: List<String>, parameters: String?): RunLaunch {
        val extra = parameters?.trim().orEmpty()
        if (extra.isEmpty()) return RunLaunch(executable = executable, args = args)
        // Extra parameters are raw shell text, so the quoted command line is run through the shell.
        val line = (listOf(executable) + args).joinToString(" ", transform = Shell::quote) + " " + extra
        return RunLaunch(mode = "shell", shell = "/bin/sh", command = line)
    }

    /**
     * Splits on single spaces only. Empty pieces from repeated spaces are dropped, and null or
     * blank input gives an empty list.
     */
    private fun words(value: String?): List<String> = value?.trim()?.split(' ')?.filter(String::isNotEmpty) ?: emptyList()

    /**
     * Returns a '/'-separated path relative to the project root, or null. After the two macros are
     * substituted, any leftover '$' or a non-absolute path is rejected. A path that normalizes
     * outside the root is also rejected, so "$PROJECT_DIR$/../x" gives null.
     */
    private fun place(project: ProjectFiles, value: String): String? {
        val home = System.getProperty("user.home")
        val path = value.trim().replace(PROJECT_DIR, project.root.toString()).replace(USER_HOME, home)
        if ('$' in path || path.isEmpty()) return null
        val resolved = Path.of(path).normalize()
        val root = project.root.normalize()
        return resolved.takeIf { resolved.isAbsolute && it.startsWith(root) }
            ?.let { root.relativize(it).joinToString("/") }
    }

    /**
     * Both arguments are root-relative. With dir "a/b" and path "c/d.sh", the path is not under
     * dir, so each of dir's two segments adds "../", giving "../../c/d.sh". An equal path gives
     * "".
     */
    private fun relative(dir: String, path: String): String {
        if (dir.isEmpty() || path == dir) return if (path == dir) "" else path
        if (path.startsWith("$dir/")) return path.removePrefix("$dir/")
        val ups = dir.count { it == '/' } + 1
        return "../".repeat(ups) + path
    }

    /**
     * Entries with blank names are dropped. When a name repeats, associate keeps the last value.
     */
    private fun envs(configuration: Element): Map<String, String> = children(configuration, "envs")
        .flatMap { children(it, "env") }
        .associate { it.getAttribute("name") to it.getAttribute("value") }
        .filterKeys(String::isNotBlank)

    /**
     * Reads only the first direct child with the tag, and treats a blank value as absent.
     */
    private fun value(parent: Element, tag: String): String? = children(parent, tag)
        .firstOrNull()?.getAttribute("value")?.takeIf(String::isNotBlank)

    /**
     * Looks at direct children only, never deeper descendants, in document order.
     */
    private fun children(parent: Element, tag: String): List<Element> = buildList {
        val nodes = parent.childNodes
        for (index in 0 until nodes.length) {
            val element = nodes.item(index) as? Element ?: continue
            if (element.tagName == tag) add(element)
        }
    }

    /**
     * Captures the direct option children of parent once. get, list and map then search that
     * snapshot by name attribute.
     */
    private inner class Options(private val parent: Element) {
        private val options = children(parent, "option")

        fun get(name: String): String? = options
            .firstOrNull { it.getAttribute("name") == name }
            ?.getAttribute("value")?.takeIf(String::isNotBlank)

        /**
         * Collects values from the nested list/option structure under every option with that name,
         * skipping blank values.
         */
        fun list(name: String): List<String> = options
            .filter { it.getAttribute("name") == name }
            .flatMap { children(it, "list") }
            .flatMap { children(it, "option") }
            .mapNotNull { it.getAttribute("value").takeIf(String::isNotBlank) }

        /**
         * Reads key/value pairs from the nested map/entry structure. Blank keys are dropped, and
         * the last duplicate key wins.
         */
        fun map(name: String): Map<String, String> = options
            .filter { it.getAttribute("name") == name }
            .flatMap { children(it, "map") }
            .flatMap { children(it, "entry") }
            .associate { it.getAttribute("key") to it.getAttribute("value") }
            .filterKeys(String::isNotBlank)
    }

    /**
     * file is the root-relative path the configuration was read from.
     */
    data class Found(val file: String, val suggestion: RunSuggestion)

    /**
     * cwd is root-relative, with "" meaning the project root.
     */
    private data class Launch(val launch: RunLaunch, val cwd: String, val env: Map<String, String>)

    companion object {
        const val ID = "intellij"
        const val LABEL = "IntelliJ"
        private const val SHARED = ".idea/runConfigurations"
        private const val WORKSPACE = ".idea/workspace.xml"
        /**
         * The backslashes escape Kotlin string templates, so these are the literal IntelliJ macros
         * that place substitutes.
         */
        private const val PROJECT_DIR = "\$PROJECT_DIR\$"
        private const val USER_HOME = "\$USER_HOME\$"
        /**
         * Applied separately to the folder listing and to the inline .run.xml files.
         */
        private const val MAX_FILES = 200
        private val MANAGERS = setOf("npm", "yarn", "pnpm", "bun")
    }
}
