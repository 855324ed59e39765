/*
 * Parses an XcodeGen `project.yml` and turns its application and tool targets into run
 * suggestions. Each target is first merged with the templates it names, then expanded into one
 * runnable target per platform. Any user scheme that runs a target replaces it with one copy per
 * scheme. The combined list is capped and handed to `XcodeRun.suggestions`, with a pre-step that
 * runs `xcodegen generate` to produce the `.xcodeproj`.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * XcodeGen — a `project.yml` declaring a structured target map plus target
 * templates, expanded to the single targets that can be launched.
 */
class XcodeGenToolchain : RunToolchain {
    override val id = "xcodegen"
    override val label = "XcodeGen"
    override val manifests = setOf("project.yml")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val text = project.read(manifest) ?: return emptyList()
        // If the YAML fails to parse, the method returns no suggestions instead of throwing.
        val spec = runCatching { YAML.readTree(text) }.getOrNull() ?: return emptyList()

        // The name is required because the generated project file is `<name>.xcodeproj`.
        val name = spec.path("name").takeIf { it.isString }?.asString() ?: return emptyList()
        val targets = spec.path("targets").takeIf { it.isObject } ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        val templates = spec.path("targetTemplates")

        val configurationsNode = spec.path("configs")
        // Only config names whose value is exactly `debug` are kept, so `{Dev: debug, Prod:
        // release}` gives `["Dev"]`. When `configs` is absent, the Xcode default `Debug` is
        // assumed.
        val configurations = if (configurationsNode.isObject) {
            configurationsNode.propertyNames().filter {
                configurationsNode.path(it).asString("") == "debug"
            }
        } else {
            listOf("Debug")
        }
        val debug = XcodeRun.debugOf(configurations)
        // This is the project-wide fallback deployment target, read from
        // `options.deploymentTarget`.
        val projectDeployment = ios(spec.path("options").path("deploymentTarget"))

        // 1. Expand the target map into runnable targets.
        val runnable = targets.propertyNames().flatMap { targetName ->
            val resolved = resolve(targets.path(targetName), templates, 0)
            // `resolved` is computed once per target, so every platform copy from `expand` shares
            // the same deployment target.
            expand(targetName, resolved, debug).map {
                // A target's own deployment target wins over the project-wide one.
                val deployment = resolved["deploymentTarget"]?.let(::ios) ?: projectDeployment
                it.copy(deploymentTarget = deployment)
            }
        }

        // 2. User schemes override defaults for named runnable targets.
        val rawSchemes = spec.path("schemes")
        val schemes = if (rawSchemes.isObject) {
            rawSchemes.propertyNames().mapNotNull { schemeName ->
                val scheme = rawSchemes.path(schemeName)
                val builds = scheme.path("build").path("targets").let { node ->
                    if (node.isObject) node.propertyNames().toList() else emptyList()
                }
                // A scheme runs its explicit `run.executable`, or else the first of its build
                // targets that is runnable. A scheme with neither is dropped.
                val runs = scheme.path("run").path("executable").takeIf { it.isString }?.asString()
                    ?: builds.firstOrNull { it in runnable.map(XcodeTarget::name) }
                    ?: return@mapNotNull null
                val run = scheme.path("run")
                Scheme(
                    name = schemeName,
                    runs = runs,
                    config = run.path("config").takeIf { it.isString }?.asString() ?: debug,
                    arguments = arguments(run.path("commandLineArguments")),
                    environment = environment(run.path("environmentVariables")),
                )
            }
        } else {
            emptyList()
        }

        // A target with no matching scheme appears once, and one matched by two schemes appears
        // twice. The `MAX_TARGETS` cap applies after this expansion, so extra schemes can push
        // later targets out of the list.
        val found = runnable.flatMap { target ->
            val matching = schemes.filter { it.runs == target.name }
            if (matching.isEmpty()) {
                listOf(target)
            } else {
                matching.map { scheme ->
                    target.copy(
                        scheme = scheme.name,
                        config = scheme.config,
                        arguments = scheme.arguments,
                        environment = scheme.environment,
                    )
                }
            }
        }.take(MAX_TARGETS)

        // This is the absolute path xcodegen writes, beside the manifest directory.
        val generated = project.root.resolve(ProjectFiles.join(dir, "$name.xcodeproj")).toString()
        return found.flatMap { target ->
            XcodeRun.suggestions(
                name,
                target,
                listOf("-project", "$name.xcodeproj"),
                generated,
                dir,
                listOf("xcodegen generate --quiet"),
                "XcodeGen",
            )
        }
    }

    /** Walk `templates:` into the field map of one target, base first. */
    private fun resolve(target: JsonNode, templates: JsonNode, depth: Int): Map<String, JsonNode> {
        // Templates are merged in listed order, so a later template overwrites keys from an
        // earlier one. At depth `MAX_TEMPLATE_DEPTH` a target's `templates` list is ignored, which
        // bounds recursion even when templates refer to each other.
        val inherited = buildMap<String, JsonNode> {
            if (depth < MAX_TEMPLATE_DEPTH) {
                target.path("templates").takeIf { it.isArray }?.forEach { use ->
                    templates.path(use.asString(""))
                        .takeIf { it.isObject }
                        ?.let { putAll(resolve(it, templates, depth + 1)) }
                }
            }
        }
        // The right-hand side of `+` wins, so a target's own keys override inherited ones.
        // Explicit nulls are skipped so they never erase an inherited value.
        return inherited + KEYS.mapNotNull { key ->
            target.path(key).takeIf { !it.isMissingNode && !it.isNull }?.let { key to it }
        }
    }

    /** One target body → its produced product(s). A platform list yields one per platform. */
    private fun expand(target: String, spec: Map<String, JsonNode>, debug: String): List<XcodeTarget> {
        // Only `application` and `tool` types can be launched; any other type, or no type, yields
        // nothing.
        val isTool = when (spec["type"]?.asString("")) {
            "application" -> false
            "tool" -> true
            else -> return emptyList()
        }
        // In `productName`, `${target_name}` or `$(TARGET_NAME)` is replaced with the target name,
        // and applications get `.app`. For example, `$(TARGET_NAME)Kit` for `App_iOS` gives
        // `App_iOSKit.app`.
        fun product(name: String): String {
            val template = spec["productName"]?.takeIf { it.isString }?.asString()
                ?: return "$name${if (isTool) "" else ".app"}"
            val expanded = template
                .replace("\${target_name}", name)
                .replace("\$(TARGET_NAME)", name)
            return expanded + if (isTool) "" else ".app"
        }

        val legacy = spec["platform"]
        // In the list form of `platform`, each recognised entry gets its own target with a
        // suffixed name. For example, `[iOS, macOS]` on `App` gives `App_iOS` and `App_macOS`.
        // Unrecognised entries are skipped.
        if (legacy?.isArray == true) {
            return legacy.mapNotNull { platform ->
                platformOf(platform.asString(""))?.let { built ->
                    val name = "${target}_${platform.asString()}"
                    XcodeTarget(name, name, debug, isTool, product(name), setOf(built))
                }
            }
        }
        val supported = spec["supportedDestinations"]
        val platforms = if (supported?.isArray == true) {
            supported.mapNotNull { platformOf(it.asString("")) }.toSet()
        } else {
            // Without `supportedDestinations`, the single `platform` string is used.
            setOfNotNull(platformOf(legacy?.asString("") ?: ""))
        }
        // A target on no recognised platform is dropped. A tool that passes this check is always
        // reported as macOS.
        if (platforms.isEmpty()) return emptyList()
        return listOf(XcodeTarget(target, target, debug, isTool, product(target),
            if (isTool) setOf("macos") else platforms))
    }

    /**
     * A numeric deployment target such as `15.0` is returned as its text form. In the map form,
     * only the `iOS` entry is read.
     */
    private fun ios(node: JsonNode): String? = when {
        node.isString -> node.asString()
        node.isNumber -> node.asString()
        node.isObject -> node.path("iOS").takeIf { !it.isMissingNode && !it.isNull }?.asString()
        else -> null
    }

    private fun arguments(node: JsonNode): List<String> = when {
        // In the map form, the argument strings are the keys, and entries whose value reads as
        // false are left out.
        node.isObject -> node.propertyNames().filter { node.path(it).asBoolean(true) }
        node.isArray -> node.mapNotNull { if (it.isString) it.asString() else null }
        else -> emptyList()
    }

    private fun environment(node: JsonNode): Map<String, String> = when {
        node.isObject -> node.propertyNames().associateWith { node.path(it).asString("") }
        // In the list form, entries default to enabled when `isEnabled` is missing, and a missing
        // `value` becomes an empty string. With duplicate variable names, the later entry wins.
        node.isArray -> node
            .filter { it.path("isEnabled").asBoolean(true) && it.path("variable").isString }
            .associate { it.path("variable").asString() to it.path("value").asString("") }
        else -> emptyMap()
    }

    /**
     * Only `iOS` and `macOS` map to a platform; any other name gives null.
     */
    private fun platformOf(name: String): String? = when (name) {
        "iOS" -> "ios"
        "macOS" -> "macos"
        else -> null
    }

    private data class Scheme(
        val name: String,
        val runs: String,
        val config: String,
        val arguments: List<String>,
        val environment: Map<String, String>,
    )

    companion object {
        private val YAML = YAMLMapper.builder().build()

        /** Target fields that may live in a shared template. */
        private val KEYS = listOf("type", "platform", "supportedDestinations", "productName", "deploymentTarget")

        /**
         * This caps the targets suggested per manifest.
         */
        private const val MAX_TARGETS = 8
        /**
         * This bounds how deep template chains are followed.
         */
        private const val MAX_TEMPLATE_DEPTH = 8

        /** The non-blank project name of a `project.yml` text, or null when it declares no target map. */
        fun projectName(text: String): String? {
            val spec = runCatching { YAML.readTree(text) }.getOrNull() ?: return null
            val name = spec.path("name").takeIf { it.isString }?.asString()
                ?.takeIf { it.isNotBlank() } ?: return null
            // A non-blank name alone is not enough; the text must also declare `targets` as a map.
            return name.takeIf { spec.path("targets").isObject }
        }
    }
}
