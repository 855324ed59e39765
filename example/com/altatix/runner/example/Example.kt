/*
 * Walks the folder given on the command line and prints the runner suggestions for its files. When
 * a model is configured, it also prints the runners the model finds. It then saves a runner for
 * the given program, starts it, streams the run's output to stdout and waits for the run to end.
 * Each step needs the one before it: start takes the id that save returned, and the final wait
 * looks up the id that start returned.
 */
package com.altatix.runner.example

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.SkippedFolders
import com.altatix.runner.DefaultRunner
import com.altatix.runner.ai.ModelRunAdvisor
import com.altatix.runner.configuration.SqliteRunConfigurationStore
import com.altatix.runner.process.LocalRunLauncher
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.streams.asSequence
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Prints the suggestions for a folder, then saves, starts and follows a runner for a command:
 * `Example <folder> <program> [args…]`. RUNNER_DATA names the data folder (default
 * ~/.altatix-runner); AI_BASE_URL, AI_MODEL and AI_API_KEY set the model that also suggests runners.
 */
fun main(args: Array<String>) = runBlocking {
    // Everything after the program word becomes the launch's arguments.
    require(args.size >= 2) { "Usage: Example <folder> <program> [args…]" }
    // Files.walk yields paths that begin with this root, so relativize gives paths inside the
    // folder.
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    val env = System.getenv()
    // When RUNNER_DATA is unset, the data folder is .altatix-runner under the user's home.
    val data = env["RUNNER_DATA"]?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".altatix-runner")
    // A missing variable becomes an empty string, and an empty base URL or model leaves
    // settings.available false.
    val settings = AiSettings(env["AI_BASE_URL"].orEmpty(), env["AI_MODEL"].orEmpty(), env["AI_API_KEY"].orEmpty())
    // `use` closes the runner when the block ends, even after an exception. Inside it, each walked
    // file becomes a "/"-joined relative path, so root/src/Main.kt gives "src/Main.kt", and paths
    // that SkippedFolders.skipped accepts are filtered out.
    DefaultRunner(
        SqliteRunConfigurationStore.open(data),
        ModelRunAdvisor(AiModels(settings)),
        LocalRunLauncher(),
    ).use { runner ->
        val files = Files.walk(root).use { paths ->
            paths.asSequence()
                .filter { it.isRegularFile() }
                .map { root.relativize(it).joinToString("/") }
                .filterNot(SkippedFolders::skipped)
                .toList()
        }
        println("Suggestions for $root:")
        for (suggestion in runner.suggestions(root, files)) {
            println("  [${suggestion.label}] ${suggestion.definition.name} (${suggestion.source}): ${suggestion.reason}")
        }
        // Model discovery is attempted only when a server and a model are both set.
        if (settings.available) {
            println("The model also finds:")
            for (suggestion in runner.discover(root, files)) {
                println("  ${suggestion.definition.name}: ${suggestion.reason}")
            }
        }

        // For `Example . npm run dev`, the executable is "npm" and the args are ["run", "dev"].
        val launch = RunLaunch(executable = args[1], args = args.drop(2))
        // The runner is named after the command line ("npm run dev") and works in the folder root
        // ".".
        val saved = runner.save(root, RunConfigurationRequest(args.drop(1).joinToString(" "), launch, "."))
        println("Saved runner ${saved.id}: ${saved.definition.name}")
        val run = runner.start(saved.id)
        println("Started run ${run.id}")
        // Event text is printed as it arrives, with no added newlines, until the flow completes.
        runner.follow(run.id).collect { page -> page.events.forEach { print(it.text) } }
        // The first call waits for a list in which this run has ended, and the second picks the
        // run out of that list.
        val final = runner.runs.first { runs -> runs.any { it.id == run.id && it.endedAt != null } }.first { it.id == run.id }
        println("Final: $final")
    }
}
