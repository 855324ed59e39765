/*
 * Reads an Xcode project file and offers a build-and-run script for each native application or
 * command-line tool target. suggest finds the .xcodeproj bundle from the manifest path and steps
 * aside when Tuist or XcodeGen files sit beside it. It then parses project.pbxproj with the nested
 * OldPlist reader and walks the objects table from the root object to the targets. For each
 * target, its settings merged over the project's for one debug configuration decide the platforms
 * and the product name. The resulting XcodeTarget goes to XcodeRun.suggestions.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/**
 * Xcode projects (`X.xcodeproj/project.pbxproj`): a build-and-run script per platform of each
 * application or command-line tool target. A project that XcodeGen or Tuist generates is left to
 * those toolchains.
 */
class XcodeToolchain : RunToolchain {
    override val id = "xcode"
    override val label = "Xcode"
    override val manifests = setOf("project.pbxproj")

    override fun suggest(manifest: String, project: ProjectFiles): List<RunSuggestion> {
        val bundle = ProjectFiles.parent(manifest)
        // For "App/Demo.xcodeproj/project.pbxproj" the bundle is "App/Demo.xcodeproj" and dir is
        // "App"; a project.pbxproj outside such a bundle gives nothing.
        if (!bundle.endsWith(".xcodeproj")) return emptyList()
        val dir = ProjectFiles.parent(bundle)
        // A project.yml only counts when XcodeGenToolchain can read a project name from it.
        if (project.exists(ProjectFiles.join(dir, "Project.swift")) ||
            project.read(ProjectFiles.join(dir, "project.yml"))?.let(XcodeGenToolchain::projectName) != null
        ) {
            return emptyList()
        }
        // Unreadable or unparseable text, or a top-level value that is not a dictionary, gives no
        // suggestions.
        val plist = project.read(manifest)?.let(OldPlist::parse) as? Map<*, *> ?: return emptyList()
        val objects = plist["objects"] as? Map<*, *> ?: return emptyList()
        // Objects refer to each other by id: node resolves an id in the objects table, and list
        // treats a missing or non-list value as empty.
        fun node(id: Any?) = objects[id] as? Map<*, *>
        fun Map<*, *>.list(key: String) = (this[key] as? List<*>).orEmpty()
        // Build settings by configuration name, of the project or of one of its targets.
        fun settings(owner: Map<*, *>) = node(owner["buildConfigurationList"])?.list("buildConfigurations").orEmpty()
            .mapNotNull(::node)
            .associate { it["name"] as? String to (it["buildSettings"] as? Map<*, *>).orEmpty() }

        val root = node(plist["rootObject"]) ?: return emptyList()
        val shared = settings(root)
        // The configuration names at project level decide the one used for every target:
        // ["Release", "Debug"] gives "Debug", ["Beta", "StagingDebug"] gives "StagingDebug", and
        // none gives "Debug".
        val config = XcodeRun.debugOf(shared.keys.filterNotNull())
        // "App/Demo.xcodeproj" gives "Demo", which names the suggestions and the -project
        // argument.
        val name = bundle.substringAfterLast('/').removeSuffix(".xcodeproj")
        return root.list("targets").mapNotNull(::node).mapNotNull { target ->
            if (target["isa"] != "PBXNativeTarget") return@mapNotNull null
            val tool = when (target["productType"]) {
                "com.apple.product-type.application" -> false
                "com.apple.product-type.tool" -> true
                else -> return@mapNotNull null
            }
            val targetName = target["name"] as? String ?: return@mapNotNull null
            // A target's settings override the project's.
            val built = shared[config].orEmpty() + settings(target)[config].orEmpty()
            // Map addition keeps the right side's value, so a target's SDKROOT of macosx wins over
            // a project's iphoneos; values that are not strings read as absent.
            fun setting(key: String) = built[key] as? String
            // SUPPORTED_PLATFORMS wins over SDKROOT; "iphoneos iphonesimulator macosx" gives {ios,
            // macos}, and unknown SDK names are dropped.
            val platforms = (setting("SUPPORTED_PLATFORMS") ?: setting("SDKROOT") ?: "").split(' ').mapNotNull {
                when (it) {
                    "iphoneos", "iphonesimulator" -> "ios"
                    "macosx" -> "macos"
                    else -> null
                }
            }.toSet()
            if (platforms.isEmpty()) return@mapNotNull null
            // A PRODUCT_NAME of "$(TARGET_NAME)" in target "App" gives "App", and then "App.app"
            // for an application.
            val product = (setting("PRODUCT_NAME") ?: targetName).replace("\$(TARGET_NAME)", targetName)
            // The scheme is taken to share the target's name, and a tool is always run on macOS,
            // whatever its settings list.
            XcodeTarget(
                name = targetName,
                scheme = targetName,
                config = config,
                tool = tool,
                product = product + if (tool) "" else ".app",
                platforms = if (tool) setOf("macos") else platforms,
                deploymentTarget = setting("IPHONEOS_DEPLOYMENT_TARGET"),
            )
        }.flatMap {
            // The bundle's absolute path serves as the DerivedData key, alongside the project
            // name.
            XcodeRun.suggestions(
                name,
                it,
                listOf("-project", "$name.xcodeproj"),
                project.root.resolve(bundle).toString(),
                dir,
                emptyList(),
                "Xcode",
            )
        }
    }

    /** The old-style (NeXTSTEP) property list project.pbxproj is written in: dictionaries, arrays and strings. */
    private class OldPlist(private val text: String) {
        /**
         * The read position, shared by every reader below; each reader advances it past what it
         * consumed.
         */
        private var i = 0

        private fun value(): Any {
            skip()
            return when (text[i]) {
                '{' -> buildMap {
                    i++
                    while (true) {
                        skip()
                        if (text[i] == '}') break
                        val key = string()
                        expect('=')
                        put(key, value())
                        expect(';')
                    }
                    i++
                }
                '(' -> buildList {
                    // An array is a series of values up to the closing parenthesis, and the comma
                    // after each value is optional.
                    i++
                    while (true) {
                        skip()
                        if (text[i] == ')') break
                        add(value())
                        skip()
                        if (text[i] == ',') i++
                    }
                    i++
                }
                else -> string()
            }
        }

        private fun string(): String {
            skip()
            // Quoted strings turn \n and \t into newline and tab and keep any other escaped
            // character as it is.
            if (text[i] == '"') {
                val out = StringBuilder()
                i++
                while (text[i] != '"') {
                    if (text[i] == '\\') {
                        i++
                        out.append(
                            when (text[i]) {
                                'n' -> '\n'
                                't' -> '\t'
                                else -> text[i]
                            },
                        )
                    } else {
                        out.append(text[i])
                    }
                    i++
                }
                i++
                return out.toString()
            }
            val start = i
            // Unquoted strings are runs of letters, digits and the listed punctuation; an empty
            // run throws, which parse turns into null.
            while (i < text.length && (text[i].isLetterOrDigit() || text[i] in "_\$+/:.-")) i++
            require(i > start) { "A value is missing at $start" }
            return text.substring(start, i)
        }

        private fun expect(c: Char) {
            skip()
            require(text[i] == c) { "Expected $c at $i" }
            i++
        }

        /** Skips white space and comments. */
        private fun skip() {
            while (i < text.length) {
                // A line comment stops at its newline, which the whitespace branch then skips; an
                // unclosed block comment runs to the end of the text.
                when {
                    text[i].isWhitespace() -> i++
                    text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    else -> return
                }
            }
        }

        /**
         * Any exception while reading, including indexing past the end of truncated text, makes
         * parse return null.
         */
        companion object {
            /** The property list in [text], or null when it is not one. */
            fun parse(text: String): Any? = runCatching { OldPlist(text).value() }.getOrNull()
        }
    }
}
