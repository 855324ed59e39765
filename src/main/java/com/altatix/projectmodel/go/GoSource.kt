/*
 * Finds a Go file's package name by stepping past leading whitespace, byte-order marks and
 * comments, then matching a package clause exactly where the first code starts; any other first
 * token gives a null name.
 */
package com.altatix.projectmodel.go

/** What a Go source file declares before its code: its [packageName], null when it has none. */
class GoSource(val packageName: String?) {
    companion object {
        private val PACKAGE = Regex("package\\s+([\\p{L}_][\\p{L}\\p{Nd}_]*)")

        /** Reads the package clause of [text], skipping the comments and blank space before it. */
        fun parse(text: String): GoSource {
            var i = 0
            while (i < text.length) {
                // Each branch yields the index just past what it skipped; an unterminated comment
                // jumps to the end, so a file of only comments gives null.
                i = when {
                    text[i].isWhitespace() || text[i] == '\uFEFF' -> i + 1
                    text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it + 1 }
                    text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    else -> return GoSource(PACKAGE.matchAt(text, i)?.groupValues?.get(1))
                }
            }
            return GoSource(null)
        }
    }
}
