/*
 * Tests RunToolchains.default() on Apple project layouts: Swift packages, plain Xcode projects,
 * XcodeGen specs and Tuist projects. Each test writes files under a temp folder and asks for
 * suggestions over a FolderView that lists just those paths. It checks the names, reasons and
 * lines of each generated shell script. Xcode builds go into the folder XcodeDerivedData.of gives
 * for a scheme and a project path, so the expected paths are built the same way.
 */
package com.altatix.runner.toolchain

import com.altatix.client.response.RunSuggestionResponse
import com.altatix.projectmodel.FolderView
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class AppleToolchainsTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Parent folders are created first. The view lists only the given paths, so suggestions come
     * from them alone.
     */
    private fun suggest(vararg files: Pair<String, String>): List<RunSuggestionResponse> {
        files.forEach { (path, text) -> tmp.resolve(path).apply { parent.createDirectories() }.writeText(text) }
        return RunToolchains.default().suggest(FolderView(tmp, files.map { it.first }))
    }

    /**
     * Splits the shell-mode launch's command into script lines. The !! throws when a suggestion
     * has no command.
     */
    private fun RunSuggestionResponse.script() = definition.launch.command!!.lines()

    @Test
    fun `runs a Swift package's executables and filters its tests`() {
        // Only the executables shopctl (a product over ShopCLI) and server (an executable target)
        // should run. The manifest also holds a library, a commented-out target, a path containing
        // ", b)" and a test target.
        val manifest = """
            let package = Package(
                name: "Shop",
                products: [
                    .executable(name: "shopctl", targets: ["ShopCLI"]),
                    .library(name: "ShopKit", targets: ["ShopKit"]),
                ],
                targets: [
                    .executableTarget(name: "ShopCLI", dependencies: ["ShopKit"]),
                    .executableTarget(name: "server", dependencies: [.product(name: "Vapor", package: "vapor")]),
                    // .executableTarget(name: "Ghost"),
                    .target(name: "ShopKit", path: "Sources/a, b)"),
                    .testTarget(name: "ShopKitTests", dependencies: ["ShopKit"]),
                ]
            )
        """.trimIndent()
        val got = suggest("Package.swift" to manifest)
        // The second part of key is the command's words.
        assertEquals(
            listOf("swift run shopctl", "swift run server"),
            got.map { RunToolchains.key(it.definition).second.joinToString(" ") },
        )
        val view = FolderView(tmp, listOf("Package.swift"))
        assertEquals(
            listOf(TestCommand("swift", ".", listOf("swift", "test", "--filter", "CartTests|PriceTests"))),
            RunToolchains.default().tests(view, listOf("Tests/A/CartTests.swift", "Tests/B/CartTests.swift", "Tests/B/PriceTests.swift")),
        )
    }

    @Test
    fun `builds and runs an Xcode project's app and tool targets`() {
        // A project with Release and Debug configurations, where Debug sets iOS 16.0. It has an
        // app target whose PRODUCT_NAME is "$(TARGET_NAME) Pro", a tool target and a framework
        // target that should not run.
        val pbxproj = """
            // !${'$'}*UTF8*${'$'}!
            {
                objects = {
                    P1 /* Project object */ = {isa = PBXProject; buildConfigurationList = L1; targets = (T1, T2, T3, );};
                    L1 = {isa = XCConfigurationList; buildConfigurations = (C1, C2);};
                    C1 = {isa = XCBuildConfiguration; name = Release; buildSettings = {SDKROOT = iphoneos;};};
                    C2 = {isa = XCBuildConfiguration; name = Debug; buildSettings = {
                        IPHONEOS_DEPLOYMENT_TARGET = 16.0; SDKROOT = iphoneos;};};
                    T1 = {isa = PBXNativeTarget; name = Shop; productType = "com.apple.product-type.application";
                        buildConfigurationList = L2;};
                    L2 = {isa = XCConfigurationList; buildConfigurations = (C3);};
                    C3 = {isa = XCBuildConfiguration; name = Debug; buildSettings = {PRODUCT_NAME = "${'$'}(TARGET_NAME) Pro";};};
                    T2 = {isa = PBXNativeTarget; name = shopctl; productType = "com.apple.product-type.tool";};
                    T3 = {isa = PBXNativeTarget; name = Kit; productType = "com.apple.product-type.framework";};
                };
                rootObject = P1 /* Project object */;
            }
        """.trimIndent()
        val got = suggest("ios/Shop.xcodeproj/project.pbxproj" to pbxproj)
        // Names take the form "project: target (platform)": the app runs on iOS and the tool on
        // macOS.
        assertEquals(listOf("Shop: Shop (iOS)", "Shop: shopctl (macOS)"), got.map { it.definition.name })
        assertEquals("Xcode app target Shop, built with xcodebuild and run on the iOS Simulator (iOS 16.0 and later)", got[0].reason)
        // Uses the real path of the .xcodeproj, so it matches even when the temp folder sits
        // behind a symlink.
        val derived = XcodeDerivedData.of("Shop", tmp.toRealPath().resolve("ios/Shop.xcodeproj").toString())
        assertEquals(
            "xcodebuild -project Shop.xcodeproj -scheme Shop -configuration Debug -destination " +
                "'generic/platform=iOS Simulator' -derivedDataPath \"$derived\" build",
            got[0].script()[1],
        )
        // $(TARGET_NAME) expands to Shop, giving "Shop Pro.app". The part with the space is
        // single-quoted, while the derived folder stays in double quotes.
        assertEquals("app=\"$derived/Build/Products/\"'Debug-iphonesimulator/Shop Pro.app'", got[0].script()[2])
        // The macOS tool lands in "Debug" with no platform suffix and replaces the shell through
        // exec.
        assertEquals("exec \"$derived/Build/Products/\"Debug/shopctl", got[1].script().last())
        // Every runner starts in the folder that holds the .xcodeproj.
        assertTrue(got.all { it.definition.cwd == "ios" })
    }

    @Test
    fun `runs an XcodeGen spec's targets through its schemes and templates`() {
        // Shop takes its type and platform from the App template; Kit is a framework. The "Shop
        // Dev" scheme builds Shop and runs it with one argument and one environment variable.
        val spec = """
            name: Shop
            options: {deploymentTarget: {iOS: "16.0"}}
            targetTemplates:
              App: {type: application, platform: iOS}
            targets:
              Shop: {templates: [App]}
              Kit: {type: framework, platform: iOS}
            schemes:
              Shop Dev:
                build: {targets: {Shop: all}}
                run: {commandLineArguments: {"-verbose": true}, environmentVariables: {API: dev}}
        """.trimIndent()
        // A generated project.pbxproj sits beside the spec, but only xcodegen runners are
        // expected.
        val got = suggest("project.yml" to spec, "Shop.xcodeproj/project.pbxproj" to "{}")
        assertEquals(listOf("xcodegen"), got.map { it.toolchain }.distinct())
        // The runner is named after the scheme, not the target.
        assertEquals(listOf("Shop: Shop Dev (iOS)"), got.map { it.definition.name })
        // The SIMCTL_CHILD_ prefix is how simctl passes a variable on to an app it launches.
        assertEquals(mapOf("SIMCTL_CHILD_API" to "dev"), got[0].definition.env)
        val script = got[0].script()
        // The project is regenerated before every build, and set -e stops at the first failing
        // line.
        assertEquals(listOf("set -e", "xcodegen generate --quiet"), script.take(2))
        // The scheme name has a space, so it is single-quoted.
        assertTrue(script[2].startsWith("xcodebuild -project Shop.xcodeproj -scheme 'Shop Dev' -configuration Debug "))
        // The script ends with the scheme's argument after the app's Info.plist lookup.
        assertTrue(script.last().endsWith("/Info.plist\")\" -verbose"))
    }

    @Test
    fun `runs a Tuist project's targets in its generated workspace`() {
        // Custom configurations Prod (release) and Dev (debug). Notes targets iPhone and mac,
        // notectl is a macOS tool, and the NotesKit framework should not run.
        val project = """
            import ProjectDescription
            let project = Project(
                name: "Notes",
                settings: .settings(configurations: [.release(name: "Prod"), .debug(name: "Dev")]),
                targets: [
                    .target(name: "Notes", destinations: [.iPhone, .mac], product: .app, bundleId: "a.notes",
                            deploymentTargets: .iOS("17.0")),
                    .target(name: "notectl", destinations: .macOS, product: .commandLineTool, bundleId: "a.ctl"),
                    .target(name: "NotesKit", destinations: .iOS, product: .framework, bundleId: "a.kit"),
                ]
            )
        """.trimIndent()
        val got = suggest(
            "Project.swift" to project,
            "Workspace.swift" to "let workspace = Workspace(name: \"NotesAll\", projects: [\".\"])",
            "Tuist/Package.swift" to "let package = Package(name: \"Deps\", dependencies: [])",
            "Notes.xcodeproj/project.pbxproj" to "{}",
        )
        assertEquals(
            listOf("Notes: Notes (iOS)", "Notes: Notes (macOS)", "Notes: notectl (macOS)"),
            got.map { it.definition.name },
        )
        assertEquals(listOf("set -e", "tuist install", "tuist generate --no-open"), got[0].script().take(3))
        // The build uses the NotesAll workspace and the debug configuration, here called Dev.
        assertTrue(got[0].script()[3].startsWith("xcodebuild -workspace NotesAll.xcworkspace -scheme Notes -configuration Dev "))
        assertTrue("(iOS 17.0 and later)" in got[0].reason)
    }
}
