/*
 * Checks the suggestions, setup steps and test commands of the non-Python toolchains: Node, Deno,
 * Cargo, Go, Maven, make, CMake, Compose and IntelliJ run configurations. Every test writes a
 * throwaway project with `project`, runs it through one shared default registry and compares the
 * lines from `line`, or particular fields such as `setup`, `reason`, `appUrl` or `env`. The order
 * of each expected list is part of what is checked. The file ends with the test-command side,
 * through `tests`, `testOwners` and `fileTests`, and with malformed or missing manifests, which
 * must yield nothing.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.FolderView
import com.altatix.runner.line
import com.altatix.runner.project
import kotlin.test.Test
import kotlin.test.assertEquals

class ToolchainJobsTest {
    private val toolchains = RunToolchains.default()

    private fun suggest(vararg files: Pair<String, String>) = toolchains.suggest(project(*files))

    private fun commands(vararg files: Pair<String, String>) = suggest(*files).map(::line)

    @Test
    fun `a Node package runs its scripts with its own package manager, installing first when needed`() {
        // Folder a picks pnpm from its lock file. Folder b names yarn in `packageManager` even
        // though it holds an npm lock, has no scripts, and already has a `node_modules` folder.
        val found = suggest(
            "a/package.json" to """{"scripts": {"build": "tsc", "test": "jest", "dev": "vite", "postbuild": "x"}, "dependencies": {"vite": "5"}}""",
            "a/pnpm-lock.yaml" to "",
            "b/package.json" to """{"packageManager": "yarn@4.1.0", "dependencies": {"next": "14"}}""",
            "b/package-lock.json" to "{}",
            "b/node_modules/next/package.json" to """{"scripts": {"dev": "x"}}""",
        )
        // In a, the install comes first, `dev` is moved ahead of `build` and `test`, and the
        // `postbuild` hook is not offered. b runs `next dev` through its dependency, and its
        // install follows the run.
        assertEquals(
            listOf(
                "a: pnpm install", "a: pnpm run dev", "a: pnpm run build", "a: pnpm run test",
                "b: yarn run next dev", "b: yarn install",
            ),
            found.map(::line),
        )
        // The install for a, which has no `node_modules`, is needed; the install for b is only
        // offered.
        assertEquals(listOf("needed", "offered"), found.filter { it.definition.name.endsWith("install") }.map { it.setup })
    }

    @Test
    fun `a workspace installs at its top, with the manager its package json names`() {
        // The app's own npm lock is ignored: the root's `packageManager` decides pnpm, and the
        // install runs once at the workspace root.
        val found = commands(
            "package.json" to """{"packageManager": "pnpm@9.0.0", "workspaces": ["packages/*"], "devDependencies": {"turbo": "2"}}""",
            "packages/app/package.json" to """{"scripts": {"dev": "vite"}, "dependencies": {"vite": "5"}}""",
            "packages/app/package-lock.json" to "{}",
        )
        assertEquals(listOf(".: pnpm install", "packages/app: pnpm run dev"), found)
    }

    @Test
    fun `deno tasks run start-like ones first`() {
        // The content uses JSONC: a line comment and trailing commas must still parse.
        val found = suggest(
            "deno.jsonc" to """{
              // comments are allowed
              "tasks": {"build": "deno compile main.ts", "dev": {"command": "deno run -A --watch main.ts", "description": "Watch"},},
            }""",
        )
        // `dev` is listed before `build` even though it is declared second. The object form's
        // `description` becomes the suggestion's reason.
        assertEquals(listOf(".: deno task dev", ".: deno task build"), found.map(::line))
        assertEquals("Watch", found.first().reason)
    }

    @Test
    fun `a Cargo crate offers its dev server, run, binaries and examples`() {
        // `Trunk.toml` sets port 9000 and `index.html` carries a trunk link, which together lead
        // to `trunk serve` ahead of the cargo commands.
        val found = suggest(
            "Cargo.toml" to "[package]\nname = \"app\"\n[dependencies]\nenv_logger = \"0.11\"\n",
            "Trunk.toml" to "[serve]\nport = 9000\n",
            "index.html" to "<link data-trunk rel=\"rust\" />",
            "src/main.rs" to "fn main() {}",
            "src/bin/tool.rs" to "fn main() {}",
            "examples/demo.rs" to "fn main() {}",
        )
        assertEquals(
            listOf(".: trunk serve", ".: cargo run", ".: cargo run --bin tool", ".: cargo run --example demo"),
            found.map(::line),
        )
        assertEquals("http://127.0.0.1:9000", found.first().definition.appUrl)
        // The last suggestion, the example, carries `RUST_LOG=info`; the crate depends on
        // `env_logger`.
        assertEquals("info", found.last().definition.env["RUST_LOG"])
    }

    @Test
    fun `a Go module runs air and its main packages`() {
        val found = commands(
            "svc/go.mod" to "module example.com/svc\n",
            "svc/.air.toml" to "",
            "svc/main.go" to "// Command svc.\npackage main\n",
            "svc/main_test.go" to "package main\n",
            "svc/cmd/tool/main.go" to "/* tool */\npackage main\n",
            "svc/cmd/lib/lib.go" to "package lib\n",
        )
        // `main_test.go` adds no command, and `cmd/lib` is not package `main`, so only `.` and
        // `./cmd/tool` run, after `air`.
        assertEquals(listOf("svc: air", "svc: go run .", "svc: go run ./cmd/tool"), found)
    }

    @Test
    fun `a Maven pom runs its plugin's goal after its wrapper and env setup`() {
        val plugin = "<build><plugins><plugin><groupId>org.springframework.boot</groupId>" +
            "<artifactId>spring-boot-maven-plugin</artifactId></plugin></plugins></build>"
        // The root pom has `pom` packaging and is not run itself. Its `mvnw` wrapper is written
        // without the executable bit, and `svc` uses the namespaced root element.
        val found = suggest(
            "pom.xml" to "<project><packaging>pom</packaging>$plugin</project>",
            "mvnw" to "#!/bin/sh\n",
            "svc/pom.xml" to "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">$plugin</project>",
            "svc/.env.example" to "PORT=8080\n",
        )
        // `svc` calls the wrapper from its parent as `../mvnw`. `cp -n` will not overwrite a
        // `.env` that already exists.
        assertEquals(listOf(".: chmod +x mvnw", "svc: cp -n .env.example .env", "svc: ../mvnw spring-boot:run"), found.map(::line))
        // The two preparation steps are needed and the run itself has no setup state.
        assertEquals(listOf("needed", "needed", null), found.map { it.setup })
    }

    @Test
    fun `a Makefile's targets run with their notes, from the makefile make picks`() {
        // The Makefile mixes in a variable assignment, `.PHONY`, a pattern rule, a target-specific
        // variable (`debug: CFLAGS += -g`) and a recipe line containing a colon. `sub` holds both
        // `GNUmakefile` and `Makefile`, and GNU make reads `GNUmakefile` first.
        val found = suggest(
            "Makefile" to "CC := gcc\n.PHONY: build run\n# Compile everything\nbuild: main.o\n\t\$(CC) -o app main.o\n" +
                "%.o: %.c\n\t\$(CC) -c $<\nrun: build ## Start the app\n\t./app --port: 8080\ndebug: CFLAGS += -g\nclean:\n\trm -f app\n",
            "sub/GNUmakefile" to "all:\n",
            "sub/Makefile" to "other:\n",
        )
        // Only real rule targets appear. `.PHONY`, `%.o`, `debug` and the recipe's `--port` are
        // not offered, and `sub` offers `all` from `GNUmakefile`.
        assertEquals(listOf(".: make build", ".: make run", ".: make clean", "sub: make all"), found.map(::line))
        // A reason comes from the comment line above the target or from a trailing `##` note.
        // Without either, it falls back to a fixed sentence naming the makefile.
        assertEquals(listOf("Compile everything", "Start the app", "Target declared in Makefile."), found.take(3).map { it.reason })
    }

    @Test
    fun `CMake executables run from the build folder, named with its build type`() {
        // The commented-out `add_executable` must be ignored, `${PROJECT_NAME}` resolves to
        // `demo`, and the static library and the `IMPORTED` target produce nothing.
        val found = suggest(
            "CMakeLists.txt" to "project(demo C)\n# add_executable(old old.c)\nadd_executable(\${PROJECT_NAME} main.c)\n" +
                "add_library(util STATIC util.c)\nadd_subdirectory(tools)\n",
            "tools/CMakeLists.txt" to "add_executable(tool tool.c)\nadd_executable(ext IMPORTED)\n",
            "build/CMakeCache.txt" to "CMAKE_BUILD_TYPE:STRING=Debug\n",
            "build/Makefile" to "all:\n",
        )
        // The executable from `tools` runs from the matching subfolder of `build`.
        assertEquals(listOf(".: ./build/demo", ".: ./build/tools/tool"), found.map(::line))
        // The name joins the target with `CMAKE_BUILD_TYPE` from `build/CMakeCache.txt`.
        assertEquals("demo · Debug", found.first().definition.name)
    }

    @Test
    fun `a compose file runs its stack and each service, linking its HTTP port`() {
        val found = suggest(
            "deploy/compose.yaml" to """
                services:
                  web: {build: ., ports: ["8080:80"]}
                  db: {image: "postgres:16", ports: ["5432:5432"]}
                  api:
                    image: api
                    ports: [{target: 3000, published: 3001}]
            """.trimIndent(),
        )
        val up = "deploy: docker compose -f compose.yaml up"
        // The whole stack comes first, then one `up` per service in file order. Every line uses
        // `-f` with the file name, run from the file's folder.
        assertEquals(listOf(up, "$up web", "$up db", "$up api"), found.map(::line))
        // web maps 8080 on the host to port 80 and gets a link; db's 5432 gets none. api's long
        // form links its `published` port 3001, and the stack line has no link.
        assertEquals(listOf(null, "http://localhost:8080", null, "http://localhost:3001"), found.map { it.definition.appUrl })
    }

    @Test
    fun `IntelliJ run configurations come first and win over the same toolchain command`() {
        // Configurations come from three places: `.idea/runConfigurations`, a `*.run.xml` file
        // inside `web`, and the `RunManager` component of `.idea/workspace.xml`.
        val found = suggest(
            ".idea/runConfigurations/Serve.xml" to """<component name="ProjectRunConfigurationManager">
                <configuration default="false" name="Serve" type="ShConfigurationType">
                <option name="SCRIPT_PATH" value="${'$'}PROJECT_DIR${'$'}/scripts/serve.sh" />
                <option name="SCRIPT_WORKING_DIRECTORY" value="${'$'}PROJECT_DIR${'$'}" />
                <option name="EXECUTE_SCRIPT_FILE" value="true" /></configuration></component>""",
            ".idea/runConfigurations/Hi.xml" to """<component name="ProjectRunConfigurationManager">
                <configuration default="false" name="Hi" type="ShConfigurationType">
                <option name="SCRIPT_TEXT" value="echo hi" /><option name="SCRIPT_WORKING_DIRECTORY" value="" />
                <option name="EXECUTE_SCRIPT_FILE" value="false" /></configuration></component>""",
            "web/dev.run.xml" to """<component name="ProjectRunConfigurationManager">
                <configuration default="false" name="dev" type="js.build_tools.npm">
                <package-json value="${'$'}PROJECT_DIR${'$'}/web/package.json" /><command value="run" />
                <scripts><script value="dev" /></scripts></configuration></component>""",
            ".idea/workspace.xml" to """<project version="4"><component name="RunManager">
                <configuration name="tool" type="GoApplicationRunConfiguration" temporary="true">
                <working_directory value="${'$'}PROJECT_DIR${'$'}" /><kind value="DIRECTORY" />
                <directory value="${'$'}PROJECT_DIR${'$'}/cmd/tool" /></configuration>
                <configuration name="build" type="GradleRunConfiguration"><ExternalSystemSettings>
                <option name="externalProjectPath" value="" /><option name="taskNames"><list><option value="build" /></list></option>
                </ExternalSystemSettings></configuration>
                <configuration name="verify" type="MavenRunConfiguration"><MavenSettings><MavenRunnerParameters>
                <option name="workingDirPath" value="" /><option name="goals"><list><option value="verify" /></list></option>
                </MavenRunnerParameters></MavenSettings></configuration></component></project>""",
            "web/package.json" to """{"scripts": {"dev": "vite", "lint": "eslint ."}}""",
            "scripts/serve.sh" to "",
        )
        // The six IntelliJ commands lead. `web: npm run dev` appears once, from IntelliJ, so Node
        // adds only `lint` at the end.
        assertEquals(
            listOf(
                ".: /bin/sh -c echo hi", ".: scripts/serve.sh", "web: npm run dev", ".: go run ./cmd/tool",
                ".: gradle build", ".: mvn verify", "web: npm run lint",
            ),
            found.map(::line),
        )
        // Shows which toolchain owns each entry: the duplicated `dev` is credited to `intellij`,
        // not `node`.
        assertEquals(List(6) { "intellij" } + "node", found.map { it.toolchain })
    }

    @Test
    fun `test files become one command per owning manifest`() {
        val project = project(
            "web/package.json" to """{"devDependencies": {"vitest": "1"}}""",
            "web/src/a.test.ts" to "", "web/src/b.test.ts" to "",
            "den/deno.json" to "{}", "den/x_test.ts" to "",
            "crate/Cargo.toml" to "[package]\nname = \"c\"\n", "crate/tests/api.rs" to "",
            "gomod/go.mod" to "module m\n", "gomod/pkg/a_test.go" to "", "gomod/pkg/b_test.go" to "", "gomod/c_test.go" to "",
            "svc/pom.xml" to "<project/>", "svc/src/test/java/x/FooTest.java" to "",
        )
        // Picks every path containing "test" in any case. No manifest path matches, so only test
        // sources go through.
        val tests = project.files.filter { "test" in it.lowercase() }
        // There is one command per owning manifest. The two vitest files are joined into one run,
        // Go files collapse to their package folders, Cargo uses the file stem for `--test`, and
        // Maven uses the class name for `-Dtest`.
        assertEquals(
            listOf(
                TestCommand("node", "web", listOf("npm", "exec", "--", "vitest", "run", "src/a.test.ts", "src/b.test.ts")),
                TestCommand("deno", "den", listOf("deno", "test", "--allow-all", "x_test.ts")),
                TestCommand("cargo", "crate", listOf("cargo", "test", "--test", "api")),
                TestCommand("go", "gomod", listOf("go", "test", "./pkg", ".")),
                TestCommand("maven", "svc", listOf("mvn", "-Dtest=FooTest", "test")),
            ),
            toolchains.tests(project, tests + tests.first()),
        )
    }

    @Test
    fun `a Node test file runs alone through its test script's runner`() {
        val scripts = mapOf(
            "jest" to "jest --ci",
            "vitest" to "vitest --reporter=dot",
            "nodetest" to "node --test --test-reporter=spec test/",
            "plain" to "mocha \$SPEC",
        )
        // Writes one package per runner, each folder named after its key and holding only a `test`
        // script.
        val project = project(*scripts.map { (dir, script) -> "$dir/package.json" to """{"scripts": {"test": "$script"}}""" }.toTypedArray())
        val argv = scripts.keys.map { dir ->
            val (toolchain, manifest) = toolchains.testOwners(project, dir, "js").single()
            toolchain.fileTests(manifest, project, "$dir/test/a.test.js").single().argv.joinToString(" ")
        }
        // jest gets `--runTestsByPath`, vitest gets `run` placed ahead of its options, and node
        // `--test` swaps its `test/` folder for the one file. The unknown `mocha` script falls
        // back to running the whole `test` script.
        assertEquals(
            listOf(
                "npm exec -- jest --ci --runTestsByPath test/a.test.js",
                "npm exec -- vitest run --reporter=dot test/a.test.js",
                "node --test --test-reporter=spec test/a.test.js",
                "npm run test",
            ),
            argv,
        )
    }

    @Test
    fun `unreadable or malformed manifests give no suggestion`() {
        // Each manifest is cut short or broken. The `x.run.xml` file also defines a DOCTYPE entity
        // for its script text, and it too must give no suggestion.
        val found = commands(
            "package.json" to "{", "deno.json" to "{\"tasks\": ", "Cargo.toml" to "[package",
            "compose.yaml" to "services: [", "pom.xml" to "<project><build>", ".idea/workspace.xml" to "<project",
            "x.run.xml" to "<!DOCTYPE c [<!ENTITY e \"echo hi\">]><configuration name=\"x\" type=\"ShConfigurationType\">" +
                "<option name=\"EXECUTE_SCRIPT_FILE\" value=\"false\"/><option name=\"SCRIPT_TEXT\" value=\"&e;\"/></configuration>",
        )
        // The view lists manifests that were never written to disk.
        val missing = project().let { FolderView(it.root, listOf("gone/package.json", "gone/go.mod", "gone/Makefile")) }
        assertEquals(emptyList<String>(), found + RunToolchains.default().suggest(missing).map(::line))
    }
}
