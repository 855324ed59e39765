/*
 * Turns one XcodeTarget into run suggestions, one per supported platform, each a shell script that
 * builds the scheme with xcodebuild and then launches the product. debugOf picks the configuration
 * that callers pass in as the target's config. suggestions derives every path from that config,
 * the DerivedData folder and the product name, so the build line and the launch lines must agree
 * on them. iOS products are installed into a simulator and launched there, while macOS apps and
 * command-line tools are executed directly.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.ProjectFiles

/** Build-and-run scripts for Xcode targets, shared by the Xcode, XcodeGen and Tuist toolchains. */
object XcodeRun {

    /** "Debug" when listed, else the first name holding "debug" (any case), else the first, else "Debug". */
    fun debugOf(configurations: List<String>): String =
        configurations.firstOrNull { it == "Debug" }
            ?: configurations.firstOrNull { it.contains("debug", ignoreCase = true) }
            ?: configurations.firstOrNull()
            ?: "Debug"

    /**
     * One suggestion per platform of [target]: a script run in [dir] that runs [prelude], builds
     * the scheme with `xcodebuild` and [container] (`-project X.xcodeproj` or `-workspace …`) into
     * the DerivedData of [project] and [derivedKey], then launches the product.
     */
    fun suggestions(
        project: String,
        target: XcodeTarget,
        container: List<String>,
        derivedKey: String,
        dir: String,
        prelude: List<String>,
        label: String,
    ): List<RunSuggestion> {
        // The build and launch lines share this folder, so the launch finds exactly what the build
        // wrote.
        val derived = XcodeDerivedData.of(project, derivedKey)
        // Each argument is quoted and prefixed with a space, so the string can be appended as-is
        // after a launch command; no arguments give an empty string.
        val arguments = target.arguments.joinToString("") { " " + Shell.quote(it) }
        val kind = if (target.tool) "command-line tool" else "app"
        // Platforms other than "ios" and "macos" yield no suggestion.
        return target.platforms.mapNotNull { platform ->
            val ios = when (platform) {
                "ios" -> true
                "macos" -> false
                else -> return@mapNotNull null
            }
            val build = listOf("xcodebuild") + container.map(Shell::quote) + listOf(
                "-scheme", Shell.quote(target.scheme),
                "-configuration", Shell.quote(target.config),
                "-destination", if (ios) "'generic/platform=iOS Simulator'" else "'platform=macOS'",
                "-derivedDataPath", "\"$derived\"",
                "build",
            )
            // The product's folder: "$derived/Build/Products/" then the quoted rest.
            val products = "\"$derived/Build/Products/\"" +
                Shell.quote("${target.config}${if (ios) "-iphonesimulator" else ""}/${target.product}")
            // On iOS the script reuses the first booted iPhone or iPad simulator, or else boots
            // the first available iPhone, or else fails with a message; it then installs the app
            // and launches it by the bundle identifier read from its Info.plist.
            val launch = when {
                ios -> listOf(
                    "app=$products",
                    "udid=$(xcrun simctl list devices booted | grep -E 'iPhone|iPad' | grep -oE '$UDID' | head -n 1)",
                    "if [ -z \"\$udid\" ]; then",
                    "  udid=$(xcrun simctl list devices available | grep 'iPhone' | grep -oE '$UDID' | head -n 1)",
                    "  [ -n \"\$udid\" ] || { echo 'No iPhone simulator: add one in Xcode (Window > Devices and " +
                        "Simulators).' >&2; exit 1; }",
                    "  xcrun simctl boot \"\$udid\"",
                    "fi",
                    "open -a Simulator",
                    "xcrun simctl install \"\$udid\" \"\$app\"",
                    "exec xcrun simctl launch --console-pty --terminate-running-process \"\$udid\" " +
                        "\"$(/usr/libexec/PlistBuddy -c 'Print :CFBundleIdentifier' \"\$app/Info.plist\")\"$arguments",
                )
                // A tool's product is the binary itself; a macOS app runs the executable named by
                // CFBundleExecutable inside its bundle.
                target.tool -> listOf("exec $products$arguments")
                else -> listOf(
                    "app=$products",
                    "exec \"\$app/Contents/MacOS/$(/usr/libexec/PlistBuddy -c 'Print :CFBundleExecutable' " +
                        "\"\$app/Contents/Info.plist\")\"$arguments",
                )
            }
            // simctl hands SIMCTL_CHILD_ variables to the app it launches, without the prefix.
            val env = if (ios) target.environment.mapKeys { "SIMCTL_CHILD_${it.key}" } else target.environment
            val where = if (ios) "the iOS Simulator" else "macOS"
            // Only iOS shows a minimum: deploymentTarget "15.0" gives " (iOS 15.0 and later)".
            val minimum = target.deploymentTarget?.takeIf { ios }?.let { " (iOS $it and later)" } ?: ""
            // Because set -e comes first, a failing prelude step or build ends the script before
            // any launch line runs.
            RunSuggestion(
                RunConfigurationRequest(
                    "$project: ${target.scheme} (${if (ios) "iOS" else "macOS"})",
                    Shell.script("set -e", *prelude.toTypedArray(), build.joinToString(" "), *launch.toTypedArray()),
                    ProjectFiles.cwd(dir),
                    env,
                ),
                "$label $kind target ${target.name}, built with xcodebuild and run on $where$minimum",
            )
        }
    }

    /**
     * Uppercase hex in 8-4-4-4-12 groups, the form of the device identifiers that grep -oE pulls
     * out of simctl's listing.
     */
    private const val UDID = "[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"
}
