/*
 * Checks that ShellCommands.single splits one simple command into words and returns null for
 * anything more.
 */
package com.altatix.projectmodel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ShellCommandsTest {
    @Test
    fun `anything but one simple command is refused`() {
        // Operators, redirections, subshells, newlines, unclosed quotes or substitutions, and a
        // trailing backslash each make the result null.
        for (text in listOf("a && b", "a; b", "a | b", "a > out", "a 2>&1", "(a)", "a\nb", "echo 'open", "echo \"open", "echo \$(open", "echo `open", "a \\")) {
            assertNull(ShellCommands.single(text), text)
        }
    }

    @Test
    fun `words keep their text and tell literal values from expansions`() {
        // The escaped newline vanishes from the words, and "# note" is dropped as a comment.
        val words = ShellCommands.single("NODE_ENV=test jest \"a b\" 'c\$d' e\\ f \\\n \$X \"\${Y:-)}\" `g` \$(h | i) *.js ~/x \$ # note")!!
        assertEquals(
            listOf("NODE_ENV=test", "jest", "\"a b\"", "'c\$d'", "e\\ f", "\$X", "\"\${Y:-)}\"", "`g`", "\$(h | i)", "*.js", "~/x", "\$"),
            words.map { it.text },
        )
        assertEquals(
            listOf("NODE_ENV=test", "jest", "a b", "c\$d", "e f", null, null, null, null, null, null, "\$"),
            words.map { it.literal },
        )
        // Only $X, the quoted ${...}, the backticks and $(...) substitute; the glob and tilde
        // words have no literal but do not substitute either.
        assertEquals(listOf(5, 6, 7, 8), words.indices.filter { words[it].substitutes })
    }
}
