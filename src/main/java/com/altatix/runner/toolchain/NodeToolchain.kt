/*
 * Builds run and test suggestions for a Node project from one package.json manifest, after
 * choosing the package manager with NodeManagers. suggest reads the manifest and finds the first
 * FRAMEWORKS entry among its dependencies. It then combines script runners, a Tauri runner, a
 * fallback dev server, an env-file task and an install task into one ordered list. fileTests and
 * test turn the declared test script, or a jest or vitest dependency, into commands launched
 * through the manager and its EXEC prefix. All three return nothing when the manifest can't be
 * read or parsed as JSON.
 */
package com.altatix.runner.toolchain

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.ShellCommands
import com.altatix.projectmodel.ShellWord
import com.altatix.projectmodel.node.NodeManagers
import tools.jackson.databind.JsonNode

class NodeToolchain : RunToolchain {
    override val id = "node"
    override val label = "Node"
    override val manifests = setOf("package.json")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val text = project.read(manifest) ?: return emptyList()
        val json = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        val manager = NodeManagers.manager(dir, project)
        // FRAMEWORKS is scanned in order and the first match wins, so a project depending on both
        // next and vite is treated as Next.js.
        val served = FRAMEWORKS.find {
            listOf("dependencies", "devDependencies").any { group -> json.get(group)?.has(it.dependency) == true }
        }
        // substringAfterLast returns the whole string when there is no slash, so this is empty
        // only for a root manifest, e.g. "apps/web" gives "web"; a root falls back to a non-blank
        // package name, then the project name.
        val name = dir.substringAfterLast('/').ifEmpty {
            json.get("name")?.asString()?.takeIf { it.isNotBlank() } ?: project.name
        }
        fun runner(label: String, args: List<String>, reason: String) = RunSuggestion(
            RunConfigurationRequest(
                name = "$name: $label",
                launch = RunLaunch(executable = manager, args = args),
                cwd = ProjectFiles.cwd(dir),
                env = mapOf("FORCE_COLOR" to "1"),
            ),
            reason = reason,
        )
        fun depends(packageName: String) =
            listOf("dependencies", "devDependencies").any { json.get(it)?.has(packageName) == true }
        val scripted = scripts(json).map {
            // Only dev-server scripts get the framework label; a script like "lint" keeps the
            // plain reason.
            val reason = if (served != null && it in SERVERS) {
                "${served.label}, package.json script \"$it\""
            } else {
                "package.json script \"$it\""
            }
            runner(it, listOf("run", it), reason)
        }
        // Both the Tauri CLI dependency and a "tauri" script are required, since the runner calls
        // that script.
        val shell = if (depends("@tauri-apps/cli") && json.get("scripts")?.get("tauri") != null) {
            listOf(runner("tauri dev", listOf("run", "tauri", "dev"), "Tauri app"))
        } else {
            emptyList()
        }
        // Only when package.json has no runnable script, start the framework's dev server directly.
        val devServer = served?.let { framework ->
            framework.dev?.takeIf { scripted.isEmpty() && (framework.page == null || project.exists(ProjectFiles.join(dir, framework.page))) }?.let {
                listOf(runner(it.first(), EXEC.getValue(manager) + it, "${framework.label} dev server, no script for it"))
            }
        }.orEmpty()
        // Tauri comes first, then scripts in their offered order, then the fallback server.
        val serving = shell + scripted + devServer
        val envfile = listOfNotNull(SetupTasks.envFile(name, dir, project))
        val prepared = install(json, dir, project)
        // prepared true means node_modules already exists, so install is only offered; false marks
        // it as needed.
        val installing = if (prepared != null) runner(
            "install", listOf("install"),
            if (prepared) {
                "Installs the packages package.json names"
            } else {
                "Not installed yet (no node_modules): run this before its scripts"
            },
        ).copy(setup = if (prepared) Setup.OFFERED else Setup.NEEDED) else null
        // A needed install leads the list so it runs before scripts; an optional one goes last;
        // with no install task only env file and runners remain.
        return when {
            installing == null -> envfile + serving
            prepared == true -> envfile + serving + installing
            else -> listOf(installing) + envfile + serving
        }
    }

    // null when there is nothing to install here; otherwise whether node_modules already exists.
    private fun install(json: JsonNode, dir: String, project: ProjectFiles): Boolean? {
        // Nothing to install unless dependencies, devDependencies or optionalDependencies is a
        // non-empty object.
        if (PACKAGES.none { json.get(it)?.let { p -> p.isObject && p.size() > 0 } == true }) return null
        // Skip when NodeManagers resolves the install directory to somewhere other than this
        // manifest's folder.
        if (NodeManagers.installDir(dir, project) != dir) return null
        // Any node_modules in a folder yielded by project.upwards from dir counts as installed.
        return project.upwards(dir).any { project.hasFolder(ProjectFiles.join(it, "node_modules")) }
    }

    override val testExtensions = setOf("ts", "tsx", "js", "jsx", "mjs", "cjs", "mts", "cts", "vue", "svelte")

    override fun fileTests(manifest: String, project: ProjectFiles, file: String): List<TestCommand> {
        val text = project.read(manifest) ?: return emptyList()
        val json = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        val manager = NodeManagers.manager(dir, project)
        // Paths become relative to the manifest folder, e.g. dir "apps/web" turns
        // "apps/web/src/a.test.ts" into "src/a.test.ts".
        val relative = if (dir.isEmpty()) file else file.removePrefix("$dir/")
        val scripts = json.get("scripts")
        val declared = scripts?.get("test")?.takeIf(JsonNode::isString)?.asString()?.trim()
        // pretest or posttest scripts run only through the manager's "run test", so their presence
        // blocks every rewritten command.
        val lifecycle = listOf("pretest", "posttest").any { scripts?.has(it) == true }
        val local = listOf(manager) + EXEC.getValue(manager)
        val words = declared?.let(ShellCommands::single)
        // argv is empty when any word has no literal value, so only fully literal commands are
        // rewritten.
        val argv = words?.map(ShellWord::literal)?.takeUnless { null in it }?.filterNotNull().orEmpty()
        val plain = argv.isNotEmpty()
        val commands = if (!lifecycle && words != null && nodeTest(words)) {
            // Only long options are kept; positional words such as globs are dropped so just the
            // chosen file is tested.
            val options = words.drop(1).mapNotNull(ShellWord::literal).filter { it.startsWith("--") }
            listOf(listOf("node") + options + relative)
        } else {
            when {
                // Without a test script, one command is built for each of jest and vitest that is
                // a dependency.
                declared.isNullOrBlank() -> listOf("jest", "vitest").filter { json.get("devDependencies")?.has(it) == true || json.get("dependencies")?.has(it) == true }.map {
                    local + listOf(it, if (it == "jest") "--runTestsByPath" else "run") + relative
                }
                // E.g. script "jest --ci" under npm gives ["npm", "exec", "--", "jest", "--ci",
                // "--runTestsByPath", "src/a.test.ts"].
                !lifecycle && plain && argv.first() == "jest" ->
                    listOf(local + argv + listOf("--runTestsByPath", relative))
                // Only "vitest", "vitest run" or vitest followed by an option qualify; an existing
                // "run" is dropped so it isn't repeated, while "vitest watch" falls through.
                !lifecycle && plain && argv.first() == "vitest" &&
                    (argv.getOrNull(1) == null || argv[1] == "run" || argv[1].startsWith("--")) ->
                    listOf(local + listOf("vitest", "run") + argv.drop(if (argv.getOrNull(1) == "run") 2 else 1) + relative)
                !lifecycle && plain && argv == listOf("node", "--test") -> listOf(listOf("node", "--test", relative))
                else -> listOf(listOf(manager, "run", "test"))
            }
        }
        return commands.map { TestCommand(id, ProjectFiles.cwd(dir), it) }
    }

    // A plain `node --test ...` command whose words can be reused safely with a single file.
    private fun nodeTest(words: List<ShellWord>): Boolean {
        if (words.firstOrNull()?.literal != "node" || words.none { it.literal == "--test" }) return false
        // After the first word, option words must be literal and begin with "--" (so "-r x" is
        // rejected), and other words must have no substitutions.
        return words.drop(1).all { if (it.text.startsWith("-")) it.literal?.startsWith("--") == true else !it.substitutes }
    }

    /**
     * vitest is preferred over jest; with neither, the whole string test script runs, and null
     * means there is no such script.
     */
    override fun test(manifest: String, project: ProjectFiles, tests: List<String>): TestCommand? {
        val text = project.read(manifest) ?: return null
        val json = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        val dir = ProjectFiles.parent(manifest)
        val manager = NodeManagers.manager(dir, project)
        fun depends(packageName: String) = listOf("dependencies", "devDependencies").any { json.get(it)?.has(packageName) == true }
        val files = tests.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        val args = when {
            // Test paths are made relative to dir the same way fileTests does it.
            depends("vitest") -> EXEC.getValue(manager) + listOf("vitest", "run") + files
            depends("jest") -> EXEC.getValue(manager) + "jest" + files
            json.get("scripts")?.get("test")?.isString != true -> return null
            else -> listOf("run", "test")
        }
        return TestCommand(id, ProjectFiles.cwd(dir), listOf(manager) + args)
    }

    private fun scripts(json: JsonNode): List<String> {
        val node = json.get("scripts") ?: return emptyList()
        if (!node.isObject) return emptyList()
        val declared = runCatching {
            // LinkedHashMap keeps the order the scripts are declared in.
            Json.mapper.treeToValue(node, LinkedHashMap::class.java)
        }.getOrNull() ?: return emptyList()
        // Entries whose value isn't a string are skipped.
        val names = declared.entries.filter { it.key is String && it.value is String }.map { it.key as String }
        // Lifecycle scripts and pre/post companions of other scripts are not offered on their own.
        fun hook(name: String) = name in HOOKS || listOf("pre", "post").any { name.startsWith(it) && name.removePrefix(it) in names }
        // E.g. scripts build, dev, prebuild, postinstall yield dev, build: prebuild is a companion
        // of build and postinstall is a hook.
        val ordered = SCRIPTS.filter { it in names } + names.filter { it !in SCRIPTS && !hook(it) }
        return ordered.take(MAX_SCRIPTS)
    }

    fun manager(manifest: String, project: ProjectFiles): String = NodeManagers.manager(ProjectFiles.parent(manifest), project)

    /**
     * dev is the command appended to the manager's EXEC prefix; a null dev only labels scripts and
     * never adds a fallback server.
     */
    private class Framework(val dependency: String, val label: String, val dev: List<String>? = null, val page: String? = null)

    private companion object {
        val PACKAGES = listOf("dependencies", "devDependencies", "optionalDependencies")

        // Scripts offered first, in this order.
        val SCRIPTS = listOf("dev", "start", "serve", "preview", "develop", "storybook")

        // Scripts that start the framework's dev server.
        val SERVERS = setOf("dev", "start", "serve", "preview", "develop")

        val HOOKS = setOf(
            "prepare", "prepublishOnly", "prepack", "postpack",
            "preinstall", "install", "postinstall", "preuninstall", "postuninstall",
        )

        // Words placed after the manager name to run a locally installed binary, e.g. "npm exec --
        // jest".
        val EXEC = mapOf(
            "npm" to listOf("exec", "--"),
            "pnpm" to listOf("exec"),
            "yarn" to listOf("run"),
            "bun" to listOf("x"),
        )

        val FRAMEWORKS = listOf(
            Framework("next", "Next.js", listOf("next", "dev")),
            Framework("nuxt", "Nuxt", listOf("nuxt", "dev")),
            Framework("astro", "Astro", listOf("astro", "dev")),
            Framework("@sveltejs/kit", "SvelteKit", listOf("vite", "dev")),
            Framework("@remix-run/dev", "Remix"),
            Framework("@angular/cli", "Angular", listOf("ng", "serve")),
            Framework("react-scripts", "Create React App", listOf("react-scripts", "start")),
            Framework("gatsby", "Gatsby", listOf("gatsby", "develop")),
            Framework("@docusaurus/core", "Docusaurus", listOf("docusaurus", "start")),
            Framework("@vue/cli-service", "Vue CLI", listOf("vue-cli-service", "serve")),
            Framework("expo", "Expo"),
            Framework("parcel", "Parcel"),
            Framework("vite", "Vite", listOf("vite"), page = "index.html"),
            Framework("webpack-dev-server", "webpack", listOf("webpack", "serve")),
            Framework("express", "Express"),
            Framework("fastify", "Fastify"),
            Framework("@nestjs/core", "NestJS"),
            Framework("react-native", "React Native"),
            Framework("electron", "Electron"),
            Framework("hono", "Hono"),
            Framework("koa", "Koa"),
        )

        const val MAX_SCRIPTS = 40
    }
}
