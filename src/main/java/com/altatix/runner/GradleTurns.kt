/*
 * Checks whether a run configuration launches a Gradle program in exec mode and, if so, keys it by
 * its working directory. It hands out one lazily created mutex per directory so that such runs can
 * be made to wait for one another. A caller locks a folder with take and must later call giveBack
 * on the same folder; busy reads the lock state without waiting. The companion picks task paths
 * out of arguments and suspends on run output until a matching task header appears.
 */
package com.altatix.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.runner.configuration.ConfigurationValidation
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex

class GradleTurns {

    /**
     * Entries are added on first use and never removed, so every folder that was ever locked keeps
     * its mutex.
     */
    private val folders = ConcurrentHashMap<String, Mutex>()

    fun folder(configuration: RunConfigurationResponse): String? {
        if (configuration.definition.launch.mode != "exec") return null
        // Only the last path segment is compared, so "/opt/tool/gradlew" matches; a null
        // executable or a path without a file name yields null.
        val program = configuration.definition.launch.executable?.let { Path.of(it).fileName?.toString() } ?: return null
        if (program !in PROGRAMS) return null
        // If resolving the working directory throws, the configuration is treated as not eligible.
        return runCatching { ConfigurationValidation.cwd(configuration).toString() }.getOrNull()
    }

    /**
     * Does not create a mutex, so an unseen folder reports false.
     */
    fun busy(folder: String): Boolean = folders[folder]?.isLocked == true

    suspend fun take(folder: String) = mutex(folder).lock()

    /**
     * Must follow a take on the same folder, since unlocking an unlocked Mutex throws
     * IllegalStateException.
     */
    fun giveBack(folder: String) = mutex(folder).unlock()

    private fun mutex(folder: String): Mutex = folders.computeIfAbsent(folder) { Mutex() }

    companion object {
        private val PROGRAMS = setOf("gradlew", "gradle", "gradlew.bat", "gradle.bat")
        /**
         * These options consume the next argument, so a task path right after one of them is not
         * counted as a task.
         */
        private val VALUED = setOf("-x", "--exclude-task", "-I", "--init-script", "-p", "--project-dir", "-c", "--settings-file", "-g", "--gradle-user-home")

        // Task paths given as arguments, skipping those that are the value of a preceding option.
        fun tasks(args: List<String>): List<String> = args.filterIndexed { i, arg ->
            arg.startsWith(":") && args.getOrNull(i - 1) !in VALUED
        }

        // Suspends until the output closes or a complete "> Task" header line for one of the tasks appears.
        suspend fun reached(output: Flow<RunOutputResponse>, tasks: List<String>) {
            if (tasks.isEmpty()) {
                // With no tasks there is no header to wait for, so this waits only for the closing
                // page.
                output.takeWhile { !it.closed }.collect {}
                return
            }
            // For example, ":app:build" becomes "> Task :app:build".
            val headers = tasks.map { "> Task $it" }
            // One buffer per stream, because a line can be split across events.
            val partial = HashMap<String, StringBuilder>()
            output
                .takeWhile { page ->
                    !page.closed && page.events.none { event ->
                        val line = partial.getOrPut(event.stream) { StringBuilder() }
                        var found = false
                        for (c in event.text) {
                            if (c == '\n' || c == '\r') {
                                val text = line.toString()
                                line.setLength(0)
                                // Only whitespace may follow the header, so "> Task :app:buildX"
                                // and "> Task :app:build UP-TO-DATE" do not match.
                                if (headers.any { text.contains(it) && text.substringAfter(it).isBlank() }) found = true
                            } else {
                                line.append(c)
                            }
                        }
                        found
                    }
                }
                .collect {}
        }
    }
}
