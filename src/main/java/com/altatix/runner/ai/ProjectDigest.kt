package com.altatix.runner.ai

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders

/**
 * Turns a project folder into one text block for a model to read: the file list, the few
 * files whose contents say what the project runs (build file, Makefile, docker-compose,
 * README), and any file the developer points at. What is left out is named.
 */
internal object ProjectDigest {
    /** Largest file read in full; bigger ones show up as names only. */
    private const val MAX_FILE_BYTES = 128 * 1024L

    /** How many telling files go into the block by contents. The rest are listed by name only. */
    private const val MAX_FILES = 14

    /** How many developer mentions get resolved. Past this, the rest are named, not read. */
    private const val MAX_MENTIONS = 8

    /** Above this many paths, the listing folds the deep ones instead of printing them all. */
    private const val LISTING_LINES = 400

    /** The digest of [project], followed by what each of the developer's [mentions] resolves to. */
    fun of(
        project: ProjectFiles,
        mentions: List<String> = emptyList(),
    ): String {
        // Sorting by slash count first puts shallow paths ahead of deep ones, so the root build
        // file and README come before nested ones when only MAX_FILES are read; ties fall back to
        // plain string order.
        val paths = project.files.filterNot(SkippedFolders::skipped).sortedWith(compareBy({ it.count { ch -> ch == '/' } }, { it }))
        val telling = paths.filter { it.substringAfterLast('/') in TELLING }

        return buildString {
            appendLine("Project folder: ${project.name}")
            append(listing(paths, under = ""))
            // Only telling files are read by contents; every other file appears in the listing by
            // name only.
            for (path in telling.take(MAX_FILES)) {
                file(project, path)
            }
            if (telling.size > MAX_FILES) {
                appendLine()
                appendLine(
                    "Build files not shown here (${telling.size - MAX_FILES}), deeper " +
                        "in the folder: ${telling.drop(MAX_FILES).joinToString()}",
                )
            }
            if (mentions.isNotEmpty()) {
                appendLine()
                appendLine("The developer pointed at these:")
                // Duplicates are dropped before the cap, so repeating a path does not use up one
                // of the MAX_MENTIONS slots.
                for (mentioned in mentions.distinct().take(MAX_MENTIONS)) {
                    // A mention is a path as shown (relative), but may carry surrounding
                    // whitespace, the "./" a listing prints, or a trailing slash.
                    val asked = mentioned.trim().trim('/').removePrefix("./")
                    when {
                        project.exists(asked) -> file(project, asked)
                        // A mention that is not a file but prefixes some path is a folder; its
                        // contents are listed relative to it. The slash in the prefix keeps "src"
                        // from matching "srcgen/...".
                        paths.any { path -> path.startsWith("$asked/") } -> {
                            val inside = paths.filter { it.startsWith("$asked/") }.map { it.removePrefix("$asked/") }
                            append(listing(inside, under = asked))
                        }
                        else -> appendLine("--- $asked --- (not in the project)")
                    }
                }
                if (mentions.distinct().size > MAX_MENTIONS) {
                    val uninspected = mentions.distinct().drop(MAX_MENTIONS)
                    appendLine(
                        "(${mentions.distinct().size - MAX_MENTIONS} more mentioned, not shown: " +
                            "${uninspected.joinToString()})",
                    )
                }
            }
        }
    }

    private fun StringBuilder.file(
        project: ProjectFiles,
        path: String,
    ) {
        appendLine()
        // A null read covers both a file over the byte limit and one that cannot be read; the
        // message names both causes because they are not told apart.
        val text = project.read(path, MAX_FILE_BYTES)
        if (text == null) {
            appendLine("--- $path --- (larger than ${MAX_FILE_BYTES / 1024} KiB or unreadable: not shown)")
            return
        }
        appendLine("--- $path ---")
        appendLine(text)
    }

    /**
     * Every path when they all fit. Past the line budget, the folders below the deepest level
     * that still fits are folded into one line each (with a file count).
     */
    private fun listing(
        paths: List<String>,
        under: String,
    ): String {
        val header = if (under.isEmpty()) "Files" else "Files in $under/"
        if (paths.size <= LISTING_LINES) {
            return "$header (${paths.size}):\n${paths.joinToString("") { "$it\n" }}"
        }

        // Folding is tried deeper one level at a time and stops at the first depth whose line
        // count passes the budget, so the kept depth is the deepest that still fits. Depth 0 may
        // itself exceed LISTING_LINES; it is used anyway.
        val deepest = paths.fold(0) { max, path -> maxOf(max, path.count { it == '/' }) }
        var depth = 0
        var lines = folded(paths, depth)
        for (at in 0 until deepest) {
            val next = folded(paths, at + 1)
            if (next.size > LISTING_LINES) {
                break
            }
            depth = at + 1
            lines = next
        }
        // Printed depth is one more than the index: depth 0 means only top-level entries are kept,
        // which reads as "deeper than 1 level".
        val level = if (depth == 0) "level" else "levels"
        return "$header (${paths.size}; folders deeper than ${depth + 1} $level are folded into one " +
            "line with their file count):\n${lines.joinToString("") { "$it\n" }}"
    }

    /**
     * The paths at [depth] or shallower, and every deeper folder folded into one line:
     * `allure-report/css/ (87 files)`.
     */
    private fun folded(
        paths: List<String>,
        depth: Int,
    ): List<String> {
        val shown = mutableListOf<String>()
        // LinkedHashMap keeps the folders in the order of the (sorted) paths.
        val folders = LinkedHashMap<String, Int>()
        for (path in paths) {
            val parts = path.split('/')
            // A path with k slashes sits k levels down: "a/b.txt" has depth 1 and is shown as is
            // when depth is 1 or more.
            if (parts.size - 1 <= depth) {
                shown += path
            } else {
                // With depth 0, "allure-report/css/x.css" folds into "allure-report"; with depth
                // 1, into "allure-report/css".
                val folder = parts.take(depth + 1).joinToString("/")
                folders.merge(folder, 1) { a, b -> a + b }
            }
        }
        // Shown files come first and folded folders after them, so at any depth a folder line
        // never sits between the files of its parent.
        return shown + folders.map { (folder, count) -> "$folder/ ($count files)" }
    }

    /** Files whose contents say how the project runs, matched by exact file name. */
    private val TELLING: Set<String> =
        setOf(
            "package.json",
            "build.gradle",
            "build.gradle.kts",
            "settings.gradle",
            "settings.gradle.kts",
            "pom.xml",
            "Cargo.toml",
            "go.mod",
            "pyproject.toml",
            "requirements.txt",
            "manage.py",
            "Pipfile",
            "Makefile",
            "makefile",
            "GNUmakefile",
            "justfile",
            "Justfile",
            "Taskfile.yml",
            "docker-compose.yml",
            "docker-compose.yaml",
            "compose.yml",
            "compose.yaml",
            "Procfile",
            "Dockerfile",
            "deno.json",
            "deno.jsonc",
            "composer.json",
            "Gemfile",
            "mix.exs",
            "Package.swift",
            "project.yml",
            "Project.swift",
            "README.md",
            "README",
        )
}
