/*
 * Maps each plugin alias of a version-catalog TOML to its plugin id, for GradlePlugin.resolved to
 * look aliases up; missing, unparsable or plugin-less TOML yields an empty map.
 */
package com.altatix.projectmodel.gradle

import tools.jackson.dataformat.toml.TomlMapper

/** The `[plugins]` of a version catalog (gradle/libs.versions.toml). */
object GradleVersionCatalog {
    private val TOML = TomlMapper()

    /**
     * Each plugin alias, written as its accessor reads it (`-` and `_` become `.`), to the plugin
     * id, from `"id:version"` or `{ id = "…" }`; empty for null or bad TOML.
     */
    fun plugins(text: String?): Map<String, String> {
        val plugins = text?.let { runCatching { TOML.readTree(it) }.getOrNull() }?.path("plugins")
        if (plugins == null || !plugins.isObject) return emptyMap()
        return plugins.propertyNames().mapNotNull { alias ->
            val entry = plugins.path(alias)
            // A string entry keeps what precedes the first colon, so "a.b:1.0" gives "a.b"; a
            // table without an id gives "" and is dropped.
            val id = if (entry.isString) entry.asString().substringBefore(':') else entry.path("id").asString("")
            // An alias "kotlin-jvm" or "kotlin_jvm" is keyed as "kotlin.jvm".
            id.takeIf { it.isNotBlank() }?.let { alias.replace('-', '.').replace('_', '.') to it.trim() }
        }.toMap()
    }
}
