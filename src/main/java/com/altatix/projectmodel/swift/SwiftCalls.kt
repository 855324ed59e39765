package com.altatix.projectmodel.swift

import com.altatix.projectmodel.CodeText

/** Reads the arguments of calls such as `Package(name: …, targets: [ … ])` in Swift source. */
internal class SwiftCalls(text: String) {
    val source = CodeText(text)

    /** The labelled arguments of the first call of [function]; null when there is none. */
    fun call(function: String): Map<String, CodeText.Statement>? =
        Regex("""\b$function\s*\(""").find(source.code)?.let { arguments(it.range.last) }

    /** The labelled arguments of the call whose `(` is at [open], each label's first. */
    fun arguments(open: Int): Map<String, CodeText.Statement> = buildMap {
        for (item in source.items(open + 1, source.close(open))) {
            val label = LABEL.find(item.text) ?: continue
            val skip = label.range.last + 1
            putIfAbsent(label.groupValues[1], CodeText.Statement(item.text.substring(skip), item.at + skip, null))
        }
    }

    /** The calls listed in the `[ … ]` of [value]: each one's function name (`.target(` gives "target") and arguments. */
    fun elements(value: CodeText.Statement?): List<Pair<String, Map<String, CodeText.Statement>>> =
        list(value).mapNotNull { item -> CALL.find(item.text)?.let { it.groupValues[1] to arguments(item.at + it.range.last) } }

    /** The string literal [value] is, or null. */
    fun string(value: CodeText.Statement?): String? = value?.takeIf { it.text.startsWith('"') }?.let { source.string(it.at) }

    /** The string literals listed in the `[ … ]` of [value]. */
    fun strings(value: CodeText.Statement?): List<String> = list(value).mapNotNull(::string)

    private fun list(value: CodeText.Statement?): List<CodeText.Statement> =
        value?.takeIf { it.text.startsWith('[') }?.let { source.items(it.at + 1, source.close(it.at)) }.orEmpty()

    private companion object {
        val LABEL = Regex("""^(\w+)\s*:\s*""")
        val CALL = Regex("""^[\w.]*?(\w+)\s*\(""")
    }
}
