package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.projectmodel.ManifestIndex
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.configuration.ConfigurationValidation

/**
 * Per-manifest toolchains plus the IDE's own run configurations, turned into run and test
 * suggestions for a project.
 */
class RunToolchains(val toolchains: List<RunToolchain>) {

    private val intellij = IntelliJRunConfigurations()

    fun suggest(project: ProjectFiles): List<RunSuggestionResponse> {
        val suggestions = mutableListOf<RunSuggestionResponse>()
        val seen = HashSet<Pair<String, List<String>>>()

        // Run configurations already defined in the IDE come first and keep their order.
        val derived = try {
            // A failure reading IDE configurations only drops that source; toolchain suggestions
            // are still produced.
            intellij.suggest(project)
        } catch (e: Exception) {
            emptyList()
        }
        for ((file, suggestion) in derived) {
            val definition = try {
                // An entry that fails validation is skipped on its own, without losing the rest.
                ConfigurationValidation.definition(suggestion.definition.copy(toolchain = IntelliJRunConfigurations.ID))
            } catch (e: Exception) {
                continue
            }
            // Dedup is by working directory and command, not by name, so a toolchain suggestion
            // repeating an IDE configuration is dropped and the IDE one wins.
            if (seen.add(key(definition))) {
                suggestions.add(
                    RunSuggestionResponse(
                        IntelliJRunConfigurations.ID,
                        IntelliJRunConfigurations.LABEL,
                        file,
                        suggestion.reason,
                        definition,
                    ),
                )
            }
        }
        // Remembered before toolchains append, so the later sort moves only toolchain suggestions
        // and the IDE entries stay ahead in their own order.
        val fromRunConfigurations = suggestions.size

        // Manifests are looked up by name, at most MAX_MANIFESTS per toolchain.
        val index = ManifestIndex(project.files)
        for (toolchain in toolchains) {
            for (manifest in index.named(toolchain.manifests).take(MAX_MANIFESTS)) {
                val toolchainSuggestions = try {
                    // One failing toolchain or manifest yields no suggestions instead of aborting
                    // the whole list.
                    toolchain.suggest(manifest, project)
                } catch (e: Exception) {
                    emptyList()
                }
                for ((suggested, reason, setup) in toolchainSuggestions) {
                    val definition = try {
                        ConfigurationValidation.definition(suggested.copy(toolchain = toolchain.id))
                    } catch (e: Exception) {
                        continue
                    }
                    if (seen.add(key(definition))) {
                        suggestions.add(
                            RunSuggestionResponse(
                                toolchain.id,
                                toolchain.label,
                                manifest,
                                reason,
                                definition,
                                setup?.name?.lowercase(),
                            ),
                        )
                    }
                }
            }
        }

        // Toolchain suggestions follow the imported ones, shallowest source path first,
        // and the whole list is capped at MAX_SUGGESTIONS.
        val derivedHead = suggestions.take(fromRunConfigurations)
        val tail = suggestions.drop(fromRunConfigurations)
        // Counting '/' ranks each toolchain suggestion by manifest depth: "build.gradle" counts 0
        // and "app/build.gradle" counts 1, so root manifests come first. sortedBy is stable, so
        // ties keep toolchain order from the list.
        val ordered = derivedHead + tail.sortedBy { it.source.count { char -> char == '/' } }
        return ordered.take(MAX_SUGGESTIONS)
    }

    /**
     * Groups test files by the toolchain and manifest that own them, found in the nearest
     * directory upwards that has any owner, and asks each owner for one command covering its files.
     */
    fun tests(project: ProjectFiles, tests: List<String>): List<TestCommand> {
        val byOwner = LinkedHashMap<Pair<RunToolchain, String>, MutableList<String>>()
        // Duplicate test paths are collapsed so an owner never receives the same file twice.
        for (test in tests.distinct()) {
            val dir = ProjectFiles.parent(test)
            // A name with no dot gives an empty extension, which only matches a toolchain that
            // lists "".
            val extension = test.substringAfterLast('/').substringAfterLast('.', "")
            // The nearest directory with at least one owner wins; owners further up are not
            // consulted once one matches.
            val owners = project.upwards(dir).firstNotNullOfOrNull { searchRoot ->
                testOwners(project, searchRoot, extension).takeIf { it.isNotEmpty() }
            } ?: continue
            for ((toolchain, manifest) in owners) {
                // A file can have several owners and is then added to each owner's list.
                byOwner.getOrPut(toolchain to manifest) { mutableListOf() }.add(test)
            }
        }
        return byOwner.mapNotNull { (owner, files) ->
            val (toolchain, manifest) = owner
            try {
                toolchain.test(manifest, project, files)
            } catch (e: Exception) {
                null
            }
        }.distinct()
    }

    /**
     * Toolchains that test files with [extension] and have a test manifest in [dir], each paired
     * with the path of the first such manifest.
     */
    fun testOwners(project: ProjectFiles, dir: String, extension: String): List<Pair<RunToolchain, String>> =
        toolchains
            .filter { extension in it.testExtensions }
            .mapNotNull { toolchain ->
                toolchain.testManifests.firstNotNullOfOrNull { name ->
                    val manifest = ProjectFiles.join(dir, name)
                    // The first name in testManifests that exists wins, so that list is in order
                    // of preference.
                    manifest.takeIf { project.exists(it) }
                }?.let { toolchain to it }
            }

    companion object {
        fun default() = RunToolchains(
            listOf(
                GradleToolchain(),
                AndroidToolchain(),
                MavenToolchain(),
                NodeToolchain(),
                DenoToolchain(),
                PythonToolchain(),
                CargoToolchain(),
                GoToolchain(),
                SwiftPackageToolchain(),
                XcodeToolchain(),
                XcodeGenToolchain(),
                TuistToolchain(),
                DockerComposeToolchain(),
                CMakeToolchain(),
                MakeToolchain(),
            ),
        )

        const val MAX_MANIFESTS = 24
        const val MAX_SUGGESTIONS = 200

        /**
         * A trailing slash is stripped and an empty cwd becomes ".", so "", "." and "./" style
         * variants of the root compare equal.
         */
        fun key(definition: RunConfigurationRequest): Pair<String, List<String>> =
            definition.cwd.removeSuffix("/").ifEmpty { "." } to ConfigurationValidation.command(definition)
    }
}
