/*
 * Extracts plugins, tasks, dependencies, the application block and Android settings from a Gradle
 * script by splitting it into statements with CodeText and matching each statement's text against
 * the patterns below. A block is recognised by its leading name and opening brace, and its body is
 * split again, so nesting is followed one level at a time (android, then defaultConfig, buildTypes
 * and productFlavors). Quoted arguments matched by the shared STRING pattern are read through
 * source.value. Groovy and Kotlin scripts share every pattern; only the bare `task name` form is
 * limited to Groovy.
 */
package com.altatix.projectmodel.gradle

import com.altatix.projectmodel.CodeText
import com.altatix.projectmodel.CodeText.Companion.STRING

/**
 * Reads build.gradle and build.gradle.kts statically: declarations are recognised by their
 * usual written forms, the script is never evaluated.
 */
object GradleScripts {

    /**
     * The path matters only through its ".kts" suffix, which decides whether the Groovy `task`
     * form is read.
     */
    fun parse(path: String, text: String): GradleScript {
        val source = CodeText(text)
        val top = source.statements(0, source.code.length)
        // The statements inside a statement's `{ … }`.
        fun CodeText.Statement.inner() = source.statements(body!!.first, body.last + 1)
        // The `name { … }` blocks among these statements.
        fun List<CodeText.Statement>.blocks(name: String) =
            filter { it.body != null && Regex("^$name\\s*\\{").containsMatchIn(it.text) }
        fun List<CodeText.Statement>.within(name: String) = blocks(name).flatMap { it.inner() }
        // Takes the first statement whose match also yields a value; a statement whose match gives
        // no value is passed over and the next one tried.
        fun List<CodeText.Statement>.string(pattern: Regex) =
            firstNotNullOfOrNull { st -> pattern.find(st.text)?.let { source.value(st, it) } }

        // Each statement of plugins { } is tried as id(...), kotlin(...), alias(libs.plugins...)
        // and then a bare name such as java, in that order, and statements with `apply false` are
        // left out; top-level `apply plugin:` lines are appended after. For example kotlin("jvm")
        // gives "org.jetbrains.kotlin.jvm".
        val plugins = top.within("plugins").mapNotNull { st ->
            if (APPLY_FALSE.containsMatchIn(st.text)) return@mapNotNull null
            ID.find(st.text)?.let { m -> source.value(st, m)?.let { GradlePlugin(it, false) } }
                ?: KOTLIN.find(st.text)?.let { m -> source.value(st, m)?.let { GradlePlugin("org.jetbrains.kotlin.$it", false) } }
                ?: ALIAS.find(st.text)?.let { GradlePlugin(it.groupValues[1], true) }
                ?: BARE.find(st.text)?.let { GradlePlugin(it.groupValues[1].trim('`'), false) }
        } + top.mapNotNull { st -> APPLY.find(st.text)?.let { m -> source.value(st, m) }?.let { GradlePlugin(it, false) } }

        // A description is looked for only inside the task's own braces, so a task without a body
        // gets null; a null name gives no task.
        fun task(name: String?, st: CodeText.Statement) = name?.let {
            GradleTask(it, st.body?.let { st.inner().string(DESCRIPTION) })
        }
        // `task name { }` is Groovy's older form.
        val groovy = !path.endsWith(".kts")
        // Covers top-level tasks.register/create("name"), the Groovy `task name` and
        // `task("name")` forms, and register/create inside a tasks { } block. An unquoted Groovy
        // name is group 1; otherwise the quoted name is read through value(…, 2).
        val tasks = top.mapNotNull { st ->
            REGISTER.find(st.text)?.let { task(source.value(st, it), st) }
                ?: TASK.find(st.text)?.takeIf { groovy }?.let { task(it.groups[1]?.value ?: source.value(st, it, 2), st) }
        } + top.within("tasks").mapNotNull { st -> NESTED_REGISTER.find(st.text)?.let { task(source.value(st, it), st) } }

        // STRING is optional in DEPENDENCY, so a statement like implementation(project(":lib"))
        // still counts as a dependency; the lookahead keeps `name {` blocks from counting.
        val dependencies = top.within("dependencies").mapNotNull { st ->
            DEPENDENCY.find(st.text)?.let { GradleDependency(source.value(st, it)) }
        }

        // Only the first application block is kept, as the trimmed raw text of its body, not
        // parsed.
        val application = top.blocks("application").firstOrNull()?.let { text.substring(it.body!!).trim() }

        // Without an android block the field is null rather than an empty GradleAndroid.
        val android = if (top.blocks("android").isEmpty()) {
            null
        } else {
            val inside = top.within("android")
            // applicationId in defaultConfig wins over a namespace written directly in android {
            // }.
            val id = inside.within("defaultConfig").string(APPLICATION_ID) ?: inside.string(NAMESPACE)
            // The suffix comes only from the debug build type, written as `debug {` or
            // getByName/named/maybeCreate("debug") {; applicationId "com.x" with
            // applicationIdSuffix ".dev" gives "com.x.dev".
            val suffix = inside.within("buildTypes")
                .filter { st -> DEBUG.find(st.text)?.let { it.groups[1] != null || source.value(st, it, 2) == "debug" } == true }
                .flatMap { it.inner() }
                .string(SUFFIX)
            // Stays null with no productFlavors block but becomes an empty list for an empty one.
            val flavors = inside.blocks("productFlavors").takeIf { it.isNotEmpty() }
                ?.flatMap { it.inner() }
                ?.mapNotNull { st -> FLAVOR.find(st.text)?.let { it.groups[1]?.value ?: source.value(st, it, 2) } }
            // A suffix without an id gives null; an id without a suffix is used as is.
            GradleAndroid(flavors, id?.plus(suffix.orEmpty()))
        }
        return GradleScript(plugins, tasks, dependencies, application, android)
    }

    /**
     * Every pattern except APPLY_FALSE is anchored at the start, because each statement's text is
     * matched on its own.
     */
    private val APPLY_FALSE = Regex("""\bapply\s*\(?\s*false\b""")
    private val ID = Regex("""^id\s*\(?\s*$STRING""")
    private val KOTLIN = Regex("""^kotlin\s*\(\s*$STRING""")
    private val ALIAS = Regex("""^alias\s*\(?\s*\w+\.plugins\.([\w.]*\w)""")
    /**
     * The whole statement must be one identifier or one backquoted name; the backquotes are
     * trimmed where it is used, so a backquoted java-library gives java-library.
     */
    private val BARE = Regex("""^(`[^`]+`|[A-Za-z_]\w*)$""")
    private val APPLY = Regex("""^apply\s*\(?\s*plugin\s*[:=]\s*$STRING""")
    private val REGISTER = Regex("""^tasks\s*\.\s*(?:register|create)\s*(?:<[^>]*>)?\s*\(\s*$STRING""")
    private val NESTED_REGISTER = Regex("""^(?:register|create)\s*(?:<[^>]*>)?\s*\(\s*$STRING""")
    private val TASK = Regex("""^task(?:\s+|\s*\(\s*)(?:([A-Za-z_]\w*)|$STRING)""")
    private val DESCRIPTION = Regex("""^description\s*=?\s*$STRING""")
    private val DEPENDENCY = Regex("""^[A-Za-z_]\w*\s*(?:\(\s*|\s+(?![{\s]))$STRING?""")
    private val APPLICATION_ID = Regex("""^applicationId\s*=?\s*$STRING""")
    private val NAMESPACE = Regex("""^namespace\s*=?\s*$STRING""")
    private val DEBUG = Regex("""^(?:(debug)|(?:getByName|named|maybeCreate)\s*\(\s*$STRING\s*\))\s*\{""")
    private val SUFFIX = Regex("""^applicationIdSuffix\s*=?\s*$STRING""")
    private val FLAVOR = Regex("""^(?:([A-Za-z_]\w*)|(?:create|register|maybeCreate)\s*\(\s*$STRING\s*\))\s*\{""")
}
