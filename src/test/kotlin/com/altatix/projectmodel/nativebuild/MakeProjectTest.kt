/*
 * Checks that MakeProject.targets reads only rule lines from a Makefile. Assignments, define
 * bodies, conditionals, recipes, variable targets and special targets are all skipped.
 */
package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.FolderView
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class MakeProjectTest {
    @Test
    fun `only rule lines declare targets, each once with its first note`() {
        val dir = Files.createTempDirectory("make")
        dir.resolve("Makefile").writeText(
            """
            VERSION ::= 1
            define HELP
            inside: a define
            endef
            ifeq (${'$'}(OS),a:b)
            endif
            # Tests
            test lint:: deps
            	echo done: ok
            # Not a note

            ${'$'}(BIN): main.o
            .SUFFIXES: .c
            lint: ## Check style
            test: ## Later note
            export PATH := bin:${'$'}(PATH)
            deps: ; @echo x
            deps: ## Fetch them
            """.trimIndent(),
        )
        val project = FolderView(dir, listOf("Makefile"))
        // Targets are ordered by first declaration. test and lint share the "# Tests" comment
        // above their rule, and their later notes are ignored. deps gets the first ## note it is
        // given.
        assertEquals(
            listOf(MakeTarget("test", "Tests"), MakeTarget("lint", "Tests"), MakeTarget("deps", "Fetch them")),
            MakeProject.targets("Makefile", project),
        )
    }
}
