/*
 * Tests Gradle and Android suggestions from RunToolchains.default() over builds written under
 * tmp/shop. Plugins are read whether applied by id, by kotlin() or through version catalog
 * aliases. Runners also come from registered tasks with descriptions, application blocks and
 * starter dependencies, plus setup steps for a gradlew that is not executable and a missing .env.
 * Test files map to their module's source-set task.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.FolderView
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class GradleToolchainTest {
    @TempDir
    lateinit var tmp: Path

    private fun view(vararg files: Pair<String, String>): FolderView {
        // The root folder is named shop, so runners at the root are prefixed "shop:".
        val root = tmp.resolve("shop")
        files.forEach { (path, text) -> root.resolve(path).apply { parent.createDirectories() }.writeText(text) }
        return FolderView(root, files.map { it.first })
    }

    /**
     * The gradlew is empty and not executable, and only .env.example exists. Spring Boot comes in
     * through a catalog alias at the root and through a starter dependency in web. Quarkus is in
     * api, application in cli and Ktor in ktor.
     */
    private fun shop() = view(
        "settings.gradle.kts" to "include(\"api\", \"cli\", \"ktor\", \"web\")",
        "gradlew" to "",
        ".env.example" to "DB=x",
        "gradle/libs.versions.toml" to "[plugins]\nspring-boot = \"org.springframework.boot:3.3.0\"\n",
        "build.gradle.kts" to "plugins { alias(libs.plugins.spring.boot) }\n" +
            "tasks.register<Exec>(\"seed\") { description = \"Seeds the database\" }",
        "api/build.gradle" to "plugins { id 'io.quarkus' version '3.8.0' }",
        "cli/build.gradle" to "application { mainClass = 'shop.Main' }\ntask hello { description = 'Says hello' }",
        "ktor/build.gradle.kts" to "plugins {\n  kotlin(\"jvm\")\n  id(\"io.ktor.plugin\") version \"2.3.12\"\n}",
        "web/build.gradle.kts" to "dependencies { implementation(\"org.springframework.boot:spring-boot-starter-web:3.3.0\") }",
    )

    @Test
    fun `suggests plugin, registered and lifecycle tasks with wrapper and env setup`() {
        // Only Gradle runners are kept, each as "name | command | reason".
        val got = RunToolchains.default().suggest(shop()).filter { it.toolchain == "gradle" }.map {
            "${it.definition.name} | ${RunToolchains.key(it.definition).second.joinToString(" ")} | ${it.reason}"
        }
        // Setup steps come first, then the root's tasks, then each module in its include order.
        // Every command adds --no-daemon, and module tasks carry their ":module:" path.
        assertEquals(
            listOf(
                "shop: make gradlew runnable | chmod +x gradlew | gradlew is not executable: its runners stop with \"permission denied\" until it is",
                "shop: create .env | cp -n .env.example .env | No .env yet: copies .env.example for you to fill in",
                "shop: bootRun | ./gradlew bootRun --no-daemon | Spring Boot plugin",
                "shop: seed | ./gradlew seed --no-daemon | Seeds the database",
                "shop: build | ./gradlew build --no-daemon | Gradle lifecycle task: assembles and tests every project",
                "shop: test | ./gradlew test --no-daemon | Gradle lifecycle task: runs every project's tests",
                "api: quarkusDev | ./gradlew :api:quarkusDev --no-daemon | Quarkus plugin",
                "cli: run | ./gradlew :cli:run --no-daemon | application plugin",
                "cli: hello | ./gradlew :cli:hello --no-daemon | Says hello",
                "ktor: run | ./gradlew :ktor:run --no-daemon | Ktor plugin",
                "web: bootRun | ./gradlew :web:bootRun --no-daemon | Spring Boot plugin",
            ),
            got,
        )
    }

    @Test
    fun `runs given test files through their source set's task`() {
        // A file under src/test maps to :api:test, and one under src/integrationTest to
        // :api:integrationTest. Each gets --tests with the class taken from the file name.
        val tests = listOf("api/src/test/java/shop/OrderTest.java", "api/src/integrationTest/kotlin/DbTest.kt")
        assertEquals(
            listOf(TestCommand("gradle", ".", listOf("./gradlew", ":api:test", "--tests", "OrderTest", ":api:integrationTest", "--tests", "DbTest"))),
            RunToolchains.default().tests(shop(), tests),
        )
    }

    @Test
    fun `runs an Android application module's debug build, not a flavored or library module`() {
        // app applies the plugin through a catalog alias and adds ".debug" to its id, and wear
        // applies it by id. paid has product flavors and lib is a library, so neither should get a
        // runner.
        val view = view(
            "settings.gradle" to "",
            "gradle/libs.versions.toml" to "[plugins]\nandroid-application = { id = \"com.android.application\", version.ref = \"agp\" }\n",
            "app/build.gradle.kts" to "plugins { alias(libs.plugins.android.application) }\nandroid {\n  namespace = \"com.shop.app\"\n" +
                "  defaultConfig { applicationId = \"com.shop\" }\n  buildTypes { debug { applicationIdSuffix = \".debug\" } }\n}",
            "wear/build.gradle" to "plugins { id 'com.android.application' }\nandroid { namespace 'com.shop.wear' }",
            "paid/build.gradle" to "plugins { id 'com.android.application' }\nandroid {\n  namespace 'com.shop.paid'\n  productFlavors { free { } }\n}",
            "lib/build.gradle" to "plugins { id 'com.android.library' }\nandroid { namespace 'com.shop.lib' }",
        )
        val got = RunToolchains.default().suggest(view).filter { it.toolchain == "android" }
        assertEquals(
            listOf(
                "app: run on device" to "Android app com.shop.debug: install, start and follow its logcat",
                "Android emulator" to "Android emulator, kept up between the app's runs",
                "wear: run on device" to "Android app com.shop.wear: install, start and follow its logcat",
            ),
            got.map { it.definition.name to it.reason },
        )
        // The device runner's script installs the debug build through Gradle.
        assert("gradle :app:installDebug" in got[0].definition.launch.command!!)
    }
}
