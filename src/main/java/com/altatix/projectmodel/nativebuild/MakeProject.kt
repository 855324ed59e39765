/*
 * Lists a makefile's explicit targets by reading its lines the way GNU make tells rules apart,
 * without running make. CRLF endings and backslash continuations are joined first; lines inside
 * define blocks, tab-led recipe lines, comments and directives are skipped, and every other line
 * is tried as a rule. A comment line directly above a rule, or a trailing `##` note, becomes the
 * target's note, and targets keep the order they are first seen. owns() picks the makefile GNU
 * make would read in a folder.
 */
package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles

/** A target a makefile declares, with the [note] its author wrote for it. */
data class MakeTarget(val name: String, val note: String?)

/** Makefiles as GNU make reads them, far enough to list their targets. */
object MakeProject {
    /** The names GNU make looks for, in the order it looks. */
    val manifests = setOf("GNUmakefile", "makefile", "Makefile")

    private val DIRECTIVES = setOf(
        "ifeq", "ifneq", "ifdef", "ifndef", "else", "endif", "include", "-include", "sinclude",
        "export", "unexport", "override", "private", "vpath", "undefine", "define", "endef",
    )

    /** A rule line: its targets, then `:` or `::` that does not start an assignment. */
    private val RULE = Regex("([^:=]+?)\\s*::?(?![:=])(.*)")

    private val DEFINE = Regex("\\s*((override|export|private)\\s+)*define\\b.*")

    /** Special targets such as `.PHONY` and `.DEFAULT_GOAL`. */
    private val SPECIAL = Regex("\\.[A-Z_]+")

    /** Target-specific variables (`name: VAR = value`) set a variable, not a rule. */
    private val ASSIGNMENT = Regex("\\s*[^\\s:=]+\\s*(?:::=|:=|\\?=|\\+=|!=|=).*")

    /** Whether [manifest] is the makefile GNU make picks in its folder. */
    fun owns(manifest: String, project: ProjectFiles): Boolean {
        val dir = ProjectFiles.parent(manifest)
        // The first name in manifests that exists in the folder must be this file's name, so with
        // both makefile and Makefile present only makefile owns.
        return manifests.firstOrNull { ProjectFiles.join(dir, it) in project.files } == manifest.substringAfterLast('/')
    }

    /**
     * The explicit targets of [manifest] in file order, without special (`.PHONY` …) or pattern
     * targets; a note comes from a trailing `## text` or the comment line right above the rule.
     */
    fun targets(manifest: String, project: ProjectFiles): List<MakeTarget> {
        val text = project.read(manifest) ?: return emptyList()
        // The LinkedHashMap keeps file order and lets a later rule give a note to a target first
        // seen without one.
        val found = LinkedHashMap<String, String?>()
        var above: String? = null
        // Counts nested define blocks, so the endef of an inner one does not end the skipping
        // early.
        var defining = 0
        // A continued line becomes one line joined by a space, so a target list split over lines
        // reads as one rule.
        for (line in text.replace("\r\n", "\n").replace("\\\n", " ").lines()) {
            // A # after a leading tab belongs to a recipe, not a makefile comment.
            val comment = !line.startsWith("\t") && line.trimStart().startsWith("#")
            val first = line.trim().substringBefore(' ')
            when {
                DEFINE.matches(line) -> defining++
                first == "endef" -> defining = maxOf(0, defining - 1)
                defining > 0 || comment || line.startsWith("\t") || first in DIRECTIVES -> {}
                else -> rule(line)?.let { (names, note) ->
                    for (name in names) {
                        // A target keeps its first note; one first seen without a note takes the
                        // note of a later rule for the same name.
                        if (name !in found || found[name] == null) found[name] = note ?: above
                    }
                }
            }
            // Only the line right before a rule can supply its note: every other line resets it,
            // and a bare `#` line leaves none.
            above = if (comment && defining == 0) line.trim().trimStart('#').trim().ifEmpty { null } else null
        }
        return found.map { (name, note) -> MakeTarget(name, note) }
    }

    /** The targets a rule line declares, and its trailing `##` note. */
    private fun rule(line: String): Pair<List<String>, String?>? {
        // Everything from the first # is cut from the rule, and only a `##` there gives a note:
        // `build: ## Compile` gives note "Compile".
        val hash = line.indexOf('#')
        val code = if (hash < 0) line else line.substring(0, hash)
        val note = if (hash >= 0 && line.startsWith("##", hash)) line.substring(hash).trimStart('#').trim().ifEmpty { null } else null
        val match = RULE.matchEntire(code) ?: return null
        // A target-specific variable such as `build: CFLAGS = -O2` matches RULE but is an
        // assignment, so nothing is returned.
        if (ASSIGNMENT.matches(match.groupValues[2])) return null
        // Pattern (%), variable ($) and special (.PHONY) names are dropped: `all clean %.o: x`
        // keeps all and clean.
        val names = match.groupValues[1].trim().split(Regex("\\s+")).filter {
            it.isNotEmpty() && '%' !in it && '$' !in it && !SPECIAL.matches(it)
        }
        return (names to note).takeIf { names.isNotEmpty() }
    }
}
