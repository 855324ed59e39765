/*
 * Masks comments and string literals in source text without changing its length, so offsets in
 * `code` match offsets in the original text. Each literal's decoded value is kept under the offset
 * of its opening quote. close, statements and items then scan the masked code for brackets and
 * separators, which no string or comment can fake. value maps a regex match on a masked literal
 * (see STRING) back to that literal's text.
 */
package com.altatix.projectmodel

/**
 * Source text of a C-like language (Groovy, Kotlin, Swift) read without running it: [code] is the
 * text with comments blanked and every string literal masked as `"` + [MASK]s + `"` (same length),
 * so brackets and separators can be scanned; [string] gives a literal's value by its offset.
 */
internal class CodeText(text: String) {
    /**
     * Always the same length as the input text.
     */
    val code: String
    private val strings = HashMap<Int, String>()

    init {
        // The copy is edited character by character, so its length never changes.
        val out = StringBuilder(text)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                text.startsWith("//", i) -> {
                    // The newline itself is kept, so line-based statement splitting still works.
                    while (i < text.length && text[i] != '\n') out[i++] = ' '
                }
                text.startsWith("/*", i) -> {
                    // Kotlin and Swift block comments nest.
                    var depth = 0
                    do {
                        val step = when {
                            text.startsWith("/*", i) -> 2.also { depth++ }
                            text.startsWith("*/", i) -> 2.also { depth-- }
                            else -> 1
                        }
                        // Newlines inside block comments stay, which keeps line boundaries intact.
                        repeat(step) { if (out[i] != '\n') out[i] = ' '; i++ }
                    } while (depth > 0 && i < text.length)
                }
                // Single and double quotes, single or tripled, are all handled as literals.
                c == '"' || c == '\'' -> {
                    val quote = if (text.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
                    val start = i
                    val value = StringBuilder()
                    i += quote.length
                    while (i < text.length && !text.startsWith(quote, i)) {
                        val d = text[i]
                        // Escapes apply only in single-quote literals, except `\(`, which is
                        // honored in triple-quoted ones too.
                        if (d == '\\' && i + 1 < text.length && (quote.length == 1 || text[i + 1] == '(')) {
                            if (text[i + 1] == '(') {
                                // A Swift interpolation `\(…)` may hold quotes of its own.
                                val end = closing(text, i + 1, '(', ')')
                                value.append(text, i, end)
                                i = end
                            } else {
                                // Only n, t and r are translated; any other escaped character
                                // stands for itself, so `\"` gives `"`.
                                value.append(ESCAPES[text[i + 1]] ?: text[i + 1])
                                i += 2
                            }
                        } else if (text.startsWith("\${", i)) {
                            val end = closing(text, i + 1, '{', '}')
                            value.append(text, i, end)
                            i = end
                        } else if (d == '\n' && quote.length == 1) {
                            break
                        } else {
                            value.append(d)
                            i++
                        }
                    }
                    // An unclosed literal ends at the end of its line or of the text.
                    val end = if (text.startsWith(quote, i)) i + quote.length else i
                    strings[start] = value.toString()
                    out[start] = '"'
                    // A literal `"ab"` at offset 10 becomes `"` at 10, MASK at 11 and 12, and `"`
                    // at 13.
                    for (k in start + 1 until end - 1) out[k] = MASK
                    // For a lone quote at the very end of the text, end-1 equals start, so that
                    // single character stays the quote.
                    if (end - 1 > start) out[end - 1] = '"'
                    i = end
                }
                else -> i++
            }
        }
        code = out.toString()
    }

    /** The value of the string literal that starts at [offset] of [code], or null when none does. */
    fun string(offset: Int): String? = strings[offset]

    /** The offset of the bracket closing the one at [open], or the end of [code]. */
    fun close(open: Int): Int {
        // All bracket kinds share one depth counter. In "f(a[1])", close(1) returns 6.
        var depth = 0
        for (i in open until code.length) {
            when (code[i]) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (--depth == 0) return i
            }
        }
        // With an unbalanced bracket, the result is the end of the code.
        return code.length
    }

    /**
     * The statements between [from] and [to], split at newlines and `;` outside brackets; a
     * statement's body is its first `{ … }`.
     */
    fun statements(from: Int, to: Int): List<Statement> = split(from, to, "\n;")

    /** The comma-separated items between [from] and [to] (inside a call's or a list's brackets). */
    fun items(from: Int, to: Int): List<Statement> = split(from, to, ",")

    private fun split(from: Int, to: Int, separators: String): List<Statement> {
        val found = mutableListOf<Statement>()
        var start = from
        var i = from
        // Reaching `to` ends the last piece as a separator would.
        while (i <= to) {
            if (i == to || code[i] in separators) {
                val raw = code.substring(start, i)
                val text = raw.trim()
                if (text.isNotEmpty()) {
                    // `at` is the offset of the piece's first non-blank character.
                    val at = start + raw.indexOf(text[0])
                    val brace = text.indexOf('{')
                    // The body range lies inside the braces, excluding both.
                    val body = if (brace < 0) null else (at + brace + 1) until close(at + brace)
                    found += Statement(text, at, body)
                }
                start = i + 1
            } else if (code[i] in "([{") {
                // Bracketed spans are skipped whole, so "a(b,c), d" splits into "a(b,c)" and "d";
                // the jump never passes `to`.
                i = minOf(close(i), to)
                continue
            }
            i++
        }
        return found
    }

    /** One statement or item: its masked [text], the offset [at] where it starts, its block's [body]. */
    class Statement(val text: String, val at: Int, val body: IntRange?)

    /** The value of the string literal matched by [group] of [match] in [statement]. */
    fun value(statement: Statement, match: MatchResult, group: Int = 1): String? =
        match.groups[group]?.let { string(statement.at + it.range.first) }

    companion object {
        /**
         * A control character that source text does not normally contain, so masked literals are
         * easy to tell apart.
         */
        const val MASK = '\u0001'

        /** A masked string literal in [code]. */
        const val STRING = "(\"\u0001*\")"

        /**
         * Escapes that have no entry here keep their escaped character.
         */
        private val ESCAPES = mapOf('n' to '\n', 't' to '\t', 'r' to '\r')

        /**
         * Works on the raw text and returns the index after the closer; only the given bracket
         * kind is counted.
         */
        private fun closing(text: String, open: Int, opener: Char, closer: Char): Int {
            var depth = 0
            for (i in open until text.length) {
                if (text[i] == opener) depth++
                if (text[i] == closer && --depth == 0) return i + 1
            }
            return text.length
        }
    }
}
