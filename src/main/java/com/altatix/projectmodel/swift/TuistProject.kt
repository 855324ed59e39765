/*
 * Reads a Tuist Project.swift statically into its name, targets and debug configuration names.
 * read locates the first `Project(` call through SwiftCalls, then extracts each target's fields
 * with regexes applied to the argument text. Debug configurations are searched across the whole
 * source, not only inside the call.
 */
package com.altatix.projectmodel.swift

import com.altatix.projectmodel.CodeText.Companion.STRING

/** A Tuist Project.swift, read statically from its `Project(…)` call. */
data class TuistProject(
    val name: String,
    val targets: List<Target>,
    val debugConfigurations: List<String>,
) {
    /**
     * [product] is the word after `product: .`; [destinations] the words after dots in
     * `destinations:` (or the older `platform:`); [minimumIos] the iOS deployment target.
     */
    data class Target(val name: String, val product: String?, val destinations: Set<String>, val minimumIos: String?)

    companion object {
        /** Null without a `Project(name:`. */
        fun read(text: String): TuistProject? {
            val swift = SwiftCalls(text)
            val arguments = swift.call("Project") ?: return null
            val name = swift.string(arguments["name"]) ?: return null
            // Targets without a string-literal name are dropped.
            val targets = swift.elements(arguments["targets"]).mapNotNull { (_, args) ->
                val target = swift.string(args["name"]) ?: return@mapNotNull null
                // Every dotted word in the text counts, e.g. `[.iPhone, .iPad]` gives {iPhone,
                // iPad}; without either label the set is empty.
                val destinations = (args["destinations"] ?: args["platform"])
                    ?.let { value -> WORD.findAll(value.text).map { it.groupValues[1] }.toSet() }.orEmpty()
                // Both `.iOS("17.0")` and `.iOS(targetVersion: "17.0")` match; without a match the
                // version is null.
                val ios = (args["deploymentTargets"] ?: args["deploymentTarget"])
                    ?.let { value -> IOS.find(value.text)?.let { swift.source.value(value, it) } }
                // Only a leading dotted word is taken, so `.app` gives "app" and any other form
                // gives null.
                Target(target, args["product"]?.let { PRODUCT.find(it.text)?.groupValues?.get(1) }, destinations, ios)
            }
            // Each `.debug(name: "…")` literal is read from its opening index, and repeats are
            // kept once in first-seen order.
            val debug = DEBUG.findAll(swift.source.code).mapNotNull { swift.source.string(it.groups[1]!!.range.first) }
            return TuistProject(name, targets, debug.distinct().toList())
        }

        private val WORD = Regex("""\.(\w+)""")
        private val PRODUCT = Regex("""^\.(\w+)""")
        private val IOS = Regex("""\.iOS\s*\(\s*(?:targetVersion\s*:\s*)?$STRING""")
        private val DEBUG = Regex("""\.debug\s*\(\s*name\s*:\s*$STRING""")
    }
}
