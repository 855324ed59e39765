/*
 * Suggests run configurations and builds test commands for Rust projects by reading a Cargo.toml
 * manifest with Jackson's TOML mapper. suggest asks servers for at most one framework dev server.
 * For manifests with a [package] table it then adds an optional setup task from
 * SetupTasks.envFile, a main run, named binaries and examples, each launched as cargo run with
 * shared environment variables. test turns the selected files into one cargo test command,
 * narrowed to --test targets when it can be. The binary and dependsOn helpers are shared by both
 * paths.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Cargo/Rust, on Cargo.toml manifests. */
class CargoToolchain : RunToolchain {
    override val id = "cargo"
    override val label = "Cargo"
    override val manifests = setOf("Cargo.toml")
    override val testExtensions = setOf("rs")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val text = project.read(manifest) ?: return emptyList()
        // An unparseable manifest becomes an empty object, so later path lookups see missing nodes
        // and only file-based dev servers can still match.
        val toml = readToml(text) ?: TOML.createObjectNode()
        val dir = ProjectFiles.parent(manifest)
        val devServers = servers(toml, dir, project)
        if (!toml.path("package").isObject) return devServers   // no [package] table, e.g. a workspace root
        val files = project.under(dir)
        val folder = dir.substringAfterLast('/')
        // For "crates/api/Cargo.toml" the dir is "crates/api" and the base is "api"; a root
        // manifest falls back to the package name, then the project name.
        val base = folder.ifEmpty { name(toml) ?: project.name }
        // Declared [[bin]] names come first, then src/bin files; duplicates are dropped before the
        // cap of MAX_BINARIES.
        val binaries = (toml.path("bin").values().mapNotNull { string(it.path("name")) } +
            files.mapNotNull { binary(it, "src/bin/") }).distinct().take(MAX_BINARIES)
        val env = mapOf(
            "CARGO_TERM_COLOR" to "always",
            "RUST_BACKTRACE" to "1",
        ) + if (LOGGERS.any { dependsOn(toml, it) }) mapOf("RUST_LOG" to "info") else emptyMap()
        fun runner(name: String, args: List<String>, reason: String) = RunSuggestion(
            RunConfigurationRequest(
                name,
                launch = RunLaunch(executable = "cargo", args = listOf("run") + args),
                cwd = ProjectFiles.cwd(dir),
                env = env,
            ),
            reason = reason,
        )
        val main = if ("src/main.rs" in files) {
            listOf(runner("$base: run", emptyList(), "Cargo package with src/main.rs"))
        } else {
            emptyList()
        }
        val examples = files.mapNotNull { binary(it, "examples/") }.distinct().sorted().take(MAX_BINARIES)
        // Suggestions are ordered as setup task, dev servers, main run, binaries, then examples.
        return buildList {
            addAll(listOfNotNull(SetupTasks.envFile(base, dir, project)))
            addAll(devServers)
            addAll(main)
            binaries.mapTo(this) { bin -> runner("$base: $bin", listOf("--bin", bin), "Cargo binary \"$bin\"") }
            examples.mapTo(this) { example ->
                runner("$base: example $example", listOf("--example", example), "Cargo example \"$example\"")
            }
        }
    }

    /** Dev servers for Leptos, Dioxus, Trunk and Tauri projects. */
    private fun servers(toml: JsonNode, dir: String, project: ProjectFiles): List<RunSuggestion> {
        val folder = dir.substringAfterLast('/')
        val base = folder.ifEmpty { name(toml) ?: project.name }
        fun has(file: String) = project.exists(ProjectFiles.join(dir, file))
        fun server(what: String, command: List<String>, url: String?, reason: String) = RunSuggestion(
            RunConfigurationRequest(
                "$base: $what",
                RunLaunch(executable = command.first(), args = command.drop(1)),
                cwd = ProjectFiles.cwd(dir),
                env = mapOf("CARGO_TERM_COLOR" to "always", "RUST_BACKTRACE" to "1"),
                appUrl = url,
            ),
            reason = reason,
        )
        val index = project.read(ProjectFiles.join(dir, "index.html")).orEmpty()
        // Leptos takes precedence over the other frameworks.
        val leptos = listOf(toml.path("package"), toml.path("workspace"))
            .map { it.path("metadata").path("leptos") }
            .flatMap { if (it.isArray) it.values() else listOf(it) }
            .filter { it.isObject }
        if (leptos.isNotEmpty()) {
            val command = listOf("cargo", "leptos", "watch")
            val url = leptos.firstNotNullOfOrNull { string(it.path("site-addr")) }?.let { "http://$it" }
            return listOf(server("leptos watch", command, url, "Leptos site (cargo-leptos)"))
        }
        if (has("Dioxus.toml") || dependsOn(toml, "dioxus")) {
            return listOf(server("dx serve", listOf("dx", "serve"), null, "Dioxus app (dioxus-cli)"))
        }
        if (has("Trunk.toml") || index.contains("data-trunk")) {
            val file = project.read(ProjectFiles.join(dir, "Trunk.toml"))?.let(::readToml)
            // Only an integer port is used; a missing or non-integer port, or an unparseable
            // Trunk.toml, falls back to 8080.
            val port = file?.path("serve")?.path("port")?.takeIf { it.isIntegralNumber }?.asInt()
            return listOf(server("trunk serve", listOf("trunk", "serve"), "http://127.0.0.1:${port ?: 8080}", "Trunk web app"))
        }
        // Tauri only when no package.json sits in the parent folder.
        val sibling = ProjectFiles.join(ProjectFiles.parent(dir), "package.json")
        if (has("tauri.conf.json") && !project.exists(sibling)) {
            return listOf(server("tauri dev", listOf("cargo", "tauri", "dev"), null, "Tauri app (tauri-cli)"))
        }
        return emptyList()
    }

    override fun test(manifest: String, project: ProjectFiles, tests: List<String>): TestCommand {
        val dir = ProjectFiles.parent(manifest)

        // Strips the manifest folder so paths match the tests/ prefix; for a root manifest, paths
        // stay as given.
        fun relative(p: String) = if (dir.isEmpty()) p else p.removePrefix("$dir/")
        val rels = tests.map { relative(it) }
        val integration = rels.mapNotNull { binary(it, "tests/") }.distinct()
        // Narrow to --test targets only when every file is an integration test under tests/; otherwise run everything.
        val targets = if (integration.size == rels.size) integration.flatMap { listOf("--test", it) } else emptyList()
        return TestCommand(id, ProjectFiles.cwd(dir), listOf("cargo", "test") + targets)
    }

    private fun readToml(text: String): JsonNode? = runCatching { TOML.readTree(text) }.getOrNull()

    private fun name(toml: JsonNode): String? = string(toml.path("package").path("name"))

    /**
     * Missing and non-string nodes both yield null.
     */
    private fun string(node: JsonNode) = node.takeIf { it.isString }?.asString()

    /**
     * Looks for the crate key in [dependencies], [workspace.dependencies] and every
     * [target.*.dependencies]; dev- and build-dependencies are not checked.
     */
    private fun dependsOn(toml: JsonNode, name: String): Boolean {
        val tables = listOf(toml.path("dependencies"), toml.path("workspace").path("dependencies")) +
            toml.path("target").values().map { it.path("dependencies") }
        return tables.any { it.has(name) }
    }

    /**
     * "src/bin/foo.rs" and "src/bin/foo/main.rs" both give "foo"; "src/bin/a/b.rs" gives "a/b" and
     * is rejected for its slash.
     */
    private fun binary(path: String, folder: String): String? {
        if (!path.startsWith(folder)) return null
        val rest = path.removePrefix(folder)
        return when {
            rest.endsWith("/main.rs") -> rest.removeSuffix("/main.rs")
            rest.endsWith(".rs") -> rest.removeSuffix(".rs")
            else -> null
        }?.takeIf { it.isNotEmpty() && '/' !in it }
    }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()
        /**
         * Binaries and examples are each capped at this count separately.
         */
        const val MAX_BINARIES = 8
        val LOGGERS = listOf("env_logger", "pretty_env_logger")
    }
}
