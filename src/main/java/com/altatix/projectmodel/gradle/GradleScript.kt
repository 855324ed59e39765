package com.altatix.projectmodel.gradle

/**
 * What a build script declares, read statically: the plugins it applies, the tasks it registers,
 * its dependencies, the body of its `application { }` block and its `android { }` settings.
 */
data class GradleScript(
    val plugins: List<GradlePlugin>,
    val tasks: List<GradleTask>,
    val dependencies: List<GradleDependency>,
    val application: String?,
    val android: GradleAndroid?,
)

/** A plugin by [id], or by its version-catalog accessor name when [alias] (`libs.plugins.a.b` is "a.b"). */
data class GradlePlugin(val id: String, val alias: Boolean) {
    /** The plugin id, looking an alias up in [catalog]; null for an alias the catalog lacks. */
    fun resolved(catalog: Map<String, String>): String? = if (alias) catalog[id] else id
}

/** A registered task and its `description`. */
data class GradleTask(val name: String, val description: String?)

/** One declaration of a `dependencies { }` block; [coordinate] is its `"group:name:version"` string, if written so. */
data class GradleDependency(val coordinate: String?)

/**
 * The `android { }` block: the names in `productFlavors { }` (null without that block), and the
 * package of the debug build, null when neither `applicationId` nor `namespace` is set.
 */
data class GradleAndroid(val productFlavors: List<String>?, val debugPackage: String?)
