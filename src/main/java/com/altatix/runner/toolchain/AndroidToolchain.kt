/*
 * Turns a Gradle Android application module into two shell-script run configurations, both running
 * from the build's top folder. The build script is parsed first, and the version catalog is
 * consulted to see whether the Android application plugin is applied. Modules that pass this check
 * get an app run and an emulator run. The app run finds or boots a device, installs with Gradle,
 * starts the launcher activity and follows its logcat. The emulator run only starts an emulator.
 * Both scripts begin with the shared SDK prelude, which sets the sdk and adb variables.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog

/**
 * Suggests running the debug build of a Gradle Android application module on an attached device
 * or an emulator, and starting an emulator on its own.
 *
 * Modules with product flavors or without a debug package get no suggestions.
 */
class AndroidToolchain : RunToolchain {

    override val id = "android"

    override val label = "Android"

    /**
     * Both the Groovy and the Kotlin script names are accepted.
     */
    override val manifests = setOf("build.gradle", "build.gradle.kts")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val source = project.read(manifest) ?: return emptyList()
        val script = GradleScripts.parse(manifest, source)
        // Only the first component of the result is used.
        val (gradle) = GradleBuild.of(manifest, project)
        // The catalog is looked up under the build's top folder, not under the manifest's folder.
        val plugins = GradleVersionCatalog.plugins(project.read(ProjectFiles.join(gradle.top, CATALOG)))
        if (script.plugins.none { isApplication(it, plugins) }) return emptyList()
        val flavored = script.android?.productFlavors != null
        // When product flavors are declared, takeUnless yields null, so the result is empty even
        // if a debug package is set.
        val debugPackage = script.android?.takeUnless { flavored }?.debugPackage ?: return emptyList()
        val module = gradle.name(project)
        // The quoted form goes into shell words (resolve-activity, pidof). The echo lines quote
        // the whole message, and the remote trap embeds the raw name.
        val quoted = Shell.quote(debugPackage)
        // The awk step takes the first serial whose state is "device". When no device is attached,
        // the first AVD starts in the background. ANDROID_SERIAL then pins the later adb calls and
        // the Gradle install to that device. Stripping the carriage return lets the boot_completed
        // test equal 1. Exec hands the run to adb, and the remote trap force-stops the app when
        // logcat ends.
        val app = RunSuggestion(
            RunConfigurationRequest(
                "$module: run on device",
                Shell.script(
                    *SDK,
                    "device=$(\"\$adb\" devices | awk '\$2 == \"device\" { print \$1; exit }')",
                    "if [ -z \"\$device\" ]; then",
                    "  avd=$(\"\$sdk/emulator/emulator\" -list-avds | head -n 1)",
                    "  [ -n \"\$avd\" ] || { echo 'No Android device is attached and there is no emulator to start: " +
                        "add one in Android Studio (Device Manager).' >&2; exit 1; }",
                    "  echo \"Starting the \$avd emulator; it ends with this run.\"",
                    "  \"\$sdk/emulator/emulator\" -avd \"\$avd\" -no-boot-anim >/dev/null 2>&1 &",
                    "  \"\$adb\" wait-for-device",
                    "  device=$(\"\$adb\" devices | awk '\$2 == \"device\" { print \$1; exit }')",
                    "fi",
                    "export ANDROID_SERIAL=\"\$device\"",
                    "echo \"▸ Waiting for \$device to be ready\"",
                    "until [ \"$(\"\$adb\" shell getprop sys.boot_completed | tr -d '\\r')\" = 1 ]; do sleep 1; done",
                    "echo ${Shell.quote(
                        "▸ Building and installing the debug app: the first build takes a few minutes",
                    )}",
                    "${gradle.gradle} ${gradle.task("installDebug")}",
                    "echo ${Shell.quote("▸ Launching $debugPackage")}",
                    "\"\$adb\" shell am start -W -n \"$(\"\$adb\" shell cmd package resolve-activity " +
                        "--brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER " +
                        "$quoted | tail -n 1 | tr -d '\\r')\"",
                    "pid=$(\"\$adb\" shell pidof -s $quoted | tr -d '\\r')",
                    "echo \"▸ Following $debugPackage (process \$pid) in logcat\"",
                    "exec \"\$adb\" shell \"trap 'am force-stop $debugPackage' EXIT HUP INT TERM; " +
                        "logcat -v color --pid=\$pid\"",
                ),
                ProjectFiles.cwd(gradle.top),
            ),
            "Android app $debugPackage: install, start and follow its logcat",
        )
        // A separate run that starts the first listed emulator and keeps it up between app runs.
        val emulator = RunSuggestion(
            RunConfigurationRequest(
                "Android emulator",
                Shell.script(
                    *SDK,
                    "avd=$(\"\$sdk/emulator/emulator\" -list-avds | head -n 1)",
                    "[ -n \"\$avd\" ] || { echo 'No emulator: add one in Android Studio (Device Manager).' " +
                        ">&2; exit 1; }",
                    "exec \"\$sdk/emulator/emulator\" -avd \"\$avd\"",
                ),
                ProjectFiles.cwd(gradle.top),
            ),
            "Android emulator, kept up between the app's runs",
        )
        return listOf(app, emulator)
    }

    /**
     * Whether [plugin] applies the Android application plugin, directly or through the catalog,
     * or as an alias the catalog does not define.
     */
    private fun isApplication(plugin: GradlePlugin, catalog: Map<String, String>): Boolean =
        plugin.resolved(catalog) == APPLICATION ||
            (plugin.alias && plugin.id !in catalog && plugin.id == TEMPLATE_ALIAS)

    private companion object {
        const val CATALOG = "gradle/libs.versions.toml"
        const val APPLICATION = "com.android.application"
        // This alias is accepted only for a plugin alias whose id the catalog does not define.
        const val TEMPLATE_ALIAS = "android.application"

        // The last sdk.dir line in local.properties wins. Without it, the fallbacks are
        // ANDROID_HOME, then ANDROID_SDK_ROOT, then the home Library path.
        val SDK = arrayOf(
            "sdk=$(sed -n 's/^sdk\\.dir=//p' local.properties 2>/dev/null | tail -n 1)",
            "sdk=\${sdk:-\${ANDROID_HOME:-\${ANDROID_SDK_ROOT:-\$HOME/Library/Android/sdk}}}",
            "adb=\"\$sdk/platform-tools/adb\"",
        )
    }
}
