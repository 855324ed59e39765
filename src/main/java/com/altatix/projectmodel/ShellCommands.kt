package com.altatix.projectmodel

/** A reading of POSIX shell text, as far as telling one plain command's words apart. */
object ShellCommands {
    /**
     * The words of [text] when it is one simple command; null for lists, pipes, redirections,
     * subshells or unbalanced quotes.
     */
    fun single(text: String): List<ShellWord>? {
        val words = mutableListOf<ShellWord>()
        var i = 0
        while (true) {
            while (i < text.length && (text[i] == ' ' || text[i] == '\t' || text.startsWith("\\\n", i))) {
                i += if (text[i] == '\\') 2 else 1
            }
            if (i >= text.length || text[i] == '#') return words
            val start = i
            val value = StringBuilder()
            var expands = false
            var substitutes = false
            // A `$…` or backquoted expansion at [at]: the index after it, or null when unterminated.
            fun expand(at: Int): Int? {
                val end = expansion(text, at) ?: return null
                if (end > at + 1) {
                    expands = true
                    substitutes = true
                } else {
                    value.append(text[at])
                }
                return end
            }
            while (i < text.length) {
                val c = text[i]
                if (c == ' ' || c == '\t') break
                when (c) {
                    '\n', ';', '&', '|', '<', '>', '(', ')' -> return null
                    '\\' -> {
                        if (i + 1 >= text.length) return null
                        if (text[i + 1] != '\n') value.append(text[i + 1])
                        i += 2
                    }
                    '\'' -> {
                        val end = text.indexOf('\'', i + 1).takeIf { it >= 0 } ?: return null
                        value.append(text, i + 1, end)
                        i = end + 1
                    }
                    '"' -> {
                        i++
                        while (true) {
                            if (i >= text.length) return null
                            val d = text[i]
                            if (d == '"') break
                            if (d == '\\' && i + 1 < text.length && text[i + 1] in "$`\"\\\n") {
                                if (text[i + 1] != '\n') value.append(text[i + 1])
                                i += 2
                            } else if (d == '$' || d == '`') {
                                i = expand(i) ?: return null
                            } else {
                                value.append(d)
                                i++
                            }
                        }
                        i++
                    }
                    '$', '`' -> i = expand(i) ?: return null
                    else -> {
                        // Globs, and a tilde starting the word, are expanded by the shell.
                        if (c in "*?[" || (c == '~' && i == start)) expands = true
                        value.append(c)
                        i++
                    }
                }
            }
            words.add(ShellWord(text.substring(start, i), value.toString().takeUnless { expands }, substitutes))
        }
    }

    /**
     * The end of the `$…` or backquoted expansion starting at [at]; `at + 1` for a `$` that
     * expands nothing; null when it is unterminated.
     */
    private fun expansion(text: String, at: Int): Int? {
        if (text[at] == '`') {
            var i = at + 1
            while (i < text.length) {
                when (text[i]) {
                    '\\' -> i += 2
                    '`' -> return i + 1
                    else -> i++
                }
            }
            return null
        }
        val next = text.getOrNull(at + 1) ?: return at + 1
        return when {
            next == '(' || next == '{' -> closing(text, at + 1)
            next.isLetter() || next == '_' -> {
                var i = at + 1
                while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                i
            }
            next.isDigit() || next in "@*#?-$!" -> at + 2
            else -> at + 1
        }
    }

    /** The index after the bracket that closes the one at [open], skipping quoted text. */
    private fun closing(text: String, open: Int): Int? {
        val close = if (text[open] == '(') ')' else '}'
        var depth = 0
        var i = open
        while (i < text.length) {
            when (text[i]) {
                '\\' -> i++
                '\'' -> i = text.indexOf('\'', i + 1).takeIf { it >= 0 } ?: return null
                '"' -> {
                    i++
                    while (i < text.length && text[i] != '"') i += if (text[i] == '\\') 2 else 1
                    if (i >= text.length) return null
                }
                text[open] -> depth++
                close -> if (--depth == 0) return i + 1
            }
            i++
        }
        return null
    }
}
