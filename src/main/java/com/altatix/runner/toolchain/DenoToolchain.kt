/*
 * Turns the tasks of a Deno manifest into run suggestions, and builds its test command. suggest
 * reads the manifest, parses it leniently through JSONC, and maps each key under "tasks" to a
 * `deno task` launch. A missing file, unparsable text or an absent tasks object gives an empty
 * list. test parses nothing and only rewrites test paths.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/** One suggestion per task in a `deno.json`/`deno.jsonc` (start-like tasks first), each run as
 *  `deno task <name>` from the manifest's folder. Tests run through `deno test --allow-all`
 *  with paths relative to that folder. */
class DenoToolchain : RunToolchain {
  override val id = "deno"

  override val label = "Deno"

  override val manifests = setOf("deno.json", "deno.jsonc")
  override val testExtensions = setOf("ts", "tsx", "js", "jsx", "mts", "mjs")

  override fun suggest(
    manifest: String,
    project: ProjectFiles,
  ): List<RunSuggestion> {
    val text = project.read(manifest) ?: return emptyList()
    // A parse failure is caught, so a malformed manifest gives no suggestions instead of an
    // exception.
    val json = runCatching { JSONC.readTree(text) }.getOrNull() ?: return emptyList()
    val tasks = json.path("tasks").takeIf { it.isObject } ?: return emptyList()
    val names = tasks.propertyNames().toList()
    val workspace = ProjectFiles.parent(manifest)
    // A manifest at the project root has an empty parent, so the project name labels it.
    val folder = workspace.substringAfterLast('/').ifEmpty { project.name }
    // Tasks ["build", "start", "dev"] come out as dev, start, build, and the list is then cut to
    // MAX_TASKS.
    return (STARTS.filter { it in names } + names.filter { it !in STARTS }).take(MAX_TASKS).map { task ->
      val description =
        json
          .path("tasks")
          .path(task)
          .path("description")
          .takeIf { it.isString }
          ?.asString()
      // A task written as a plain string has no string description, so the reason falls back to
      // naming the task.
      RunSuggestion(
        definition =
          RunConfigurationRequest(
            name = "$folder: $task",
            launch = RunLaunch(executable = "deno", args = listOf("task", task)),
            cwd = ProjectFiles.cwd(workspace),
          ),
        reason = description ?: "deno.json task \"$task\"",
      )
    }
  }

  override fun test(
    manifest: String,
    project: ProjectFiles,
    tests: List<String>,
  ): TestCommand? {
    val workspace = ProjectFiles.parent(manifest)
    val cwd = ProjectFiles.cwd(workspace)
    val args = buildList {
      add("deno")
      add("test")
      add("--allow-all")
      // With workspace "app", "app/a_test.ts" becomes "a_test.ts", while paths outside it pass
      // unchanged.
      tests.mapTo(this) { if (workspace.isEmpty()) it else it.removePrefix("$workspace/") }
    }
    return TestCommand(id, cwd, args)
  }

  private companion object {
    /** Start-like tasks, suggested first and in this order. */
    val STARTS = listOf("dev", "start", "serve", "preview")
    const val MAX_TASKS = 14

    val JSONC =
      JsonMapper
        .builder()
        .enable(
          JsonReadFeature.ALLOW_JAVA_COMMENTS,
          JsonReadFeature.ALLOW_TRAILING_COMMA,
        ).build()
  }
}
