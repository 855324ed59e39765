/*
 * Lists the targets a CMake project adds by scanning its CMakeLists.txt files with regexes,
 * without running CMake. Each list file has its comments stripped, and variables from set() and
 * project() in the top list and in the file itself are gathered so that `${NAME}` target names can
 * be expanded; add_executable and add_library calls then become targets. The build type comes from
 * build/CMakeCache.txt, and an executable's path mirrors its list file's folder under the build
 * folder. owns() decides which CMakeLists.txt is a project's top.
 */
package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ManifestIndex
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path

/**
 * A target a CMakeLists.txt adds: [executable] is where the `build` folder's executable would be
 * (null for a library); [configuration] is the build folder's build type, "" when unknown.
 */
data class CMakeTarget(val name: String, val configuration: String, val executable: Path?)

/** The CMake project whose top CMakeLists.txt is in [dir]. */
class CMakeProject(private val dir: String) {
    /** The targets of `add_executable` and `add_library` in the CMakeLists.txt files under [dir]. */
    fun targets(project: ProjectFiles): List<CMakeTarget> {
        // The build folder is always dir/build; without a cache file there, the configuration is
        // "".
        val build = project.root.resolve(dir).resolve("build")
        val cache = project.read(ProjectFiles.join(dir, "build/CMakeCache.txt")).orEmpty()
        val configuration = BUILD_TYPE.find(cache)?.groupValues?.get(1)?.trim().orEmpty()
        // Every CMakeLists.txt under dir, read and comment-stripped; files that cannot be read are
        // dropped.
        val lists = ManifestIndex(project.under(dir)).named(listOf(MANIFEST))
            .mapNotNull { list -> project.read(ProjectFiles.join(dir, list))?.let { list to strip(it) } }
        // Only the top list's variables are shared with the other lists, so a variable set in one
        // subfolder is not seen by its siblings.
        val top = variables(lists.firstOrNull { it.first == MANIFEST }?.second.orEmpty())
        return lists.flatMap { (list, code) ->
            val known = top + variables(code)
            COMMAND.findAll(code).mapNotNull { match ->
                val words = words(match.groupValues[2])
                // After project(demo), add_executable(${PROJECT_NAME} main.c) gives "demo"; an
                // unresolved reference keeps its $ and the call is skipped below. An empty call
                // has no first word and gives no target.
                val name = expand(words.firstOrNull() ?: return@mapNotNull null, known)
                // Imported and alias targets are not built by this project.
                if ('$' in name || words.any { it == "IMPORTED" || it == "ALIAS" }) return@mapNotNull null
                val executable = match.groupValues[1].equals("add_executable", ignoreCase = true)
                // add_executable(app …) in tools/CMakeLists.txt gives dir/build/tools/app.
                CMakeTarget(name, configuration, if (executable) build.resolve(ProjectFiles.parent(list)).resolve(name) else null)
            }.toList()
        }.distinctBy { it.name }
    }

    companion object {
        private const val MANIFEST = "CMakeLists.txt"
        private val COMMAND = Regex("\\b(add_executable|add_library)\\s*\\(([^)]*)\\)", RegexOption.IGNORE_CASE)
        /**
         * Captures only the first value word, without quotes: set(SRC "a b") records "a";
         * set(NAME) with no value is ignored.
         */
        private val SETTING = Regex("\\b(set|project)\\s*\\(\\s*([A-Za-z0-9_]+)(?:\\s+\"?([^\\s)\"]+))?", RegexOption.IGNORE_CASE)
        private val REFERENCE = Regex("\\$\\{([A-Za-z0-9_]+)}")
        /**
         * Cache lines look like CMAKE_BUILD_TYPE:STRING=Release; the text after = is taken.
         */
        private val BUILD_TYPE = Regex("^CMAKE_BUILD_TYPE:[A-Z]+=(.*)$", RegexOption.MULTILINE)

        /** Whether [manifest] is a top CMakeLists.txt: no folder above it holds one. */
        fun owns(manifest: String, project: ProjectFiles): Boolean =
            project.upwards(ProjectFiles.parent(manifest)).drop(1).none { project.exists(ProjectFiles.join(it, MANIFEST)) }

        /** The text without `#` comments. */
        private fun strip(text: String): String = text.lines().joinToString("\n") { line ->
            var quoted = false
            // A # inside double quotes is kept; the quote state starts over on each line.
            val end = line.indices.firstOrNull { i ->
                if (line[i] == '"') quoted = !quoted
                line[i] == '#' && !quoted
            }
            if (end == null) line else line.substring(0, end)
        }

        /**
         * Quoted arguments lose their quotes, so `app WIN32 "main.c"` gives app, WIN32 and main.c.
         */
        private fun words(arguments: String): List<String> =
            Regex("\"([^\"]*)\"|(\\S+)").findAll(arguments).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()

        /** `set(NAME value)` and `project(NAME …)` (as PROJECT_NAME) of [code], comments stripped. */
        private fun variables(code: String): Map<String, String> =
            SETTING.findAll(code).mapNotNull { match ->
                val (command, name, value) = match.destructured
                when {
                    // project(demo CXX) records PROJECT_NAME as demo; when a name repeats, toMap
                    // keeps its later value.
                    command.equals("project", ignoreCase = true) -> "PROJECT_NAME" to name
                    value.isNotEmpty() -> name to value
                    else -> null
                }
            }.toMap()

        /**
         * Unknown references are left as written, so the caller can still spot them by their $.
         */
        private fun expand(word: String, known: Map<String, String>): String =
            REFERENCE.replace(word) { known[it.groupValues[1]] ?: it.value }
    }
}
