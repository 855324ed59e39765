/*
 * Picks a grammar by language name and parses with a new tree-sitter parser. It pairs the root
 * node with the source's UTF-8 bytes, which SyntaxTree slices by node offsets.
 */
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TreeSitterPython

/** Parses source text with a tree-sitter grammar. */
object SyntaxParser {
    /**
     * Loaded on first use and then shared by every parse.
     */
    private val python: TSLanguage by lazy { TreeSitterPython() }

    /** The syntax tree of [source]; "python" is the only [language] known. */
    fun parse(language: String, source: String): SyntaxTree {
        val grammar = when (language) {
            "python" -> python
            else -> throw IllegalArgumentException("No grammar for $language")
        }
        val parser = TSParser()
        parser.setLanguage(grammar)
        // parseString hands the text over as UTF-8, so node offsets are UTF-8 byte offsets.
        val tree = parser.parseString(null, source)
        return SyntaxTree(SyntaxNode(tree.rootNode), source.toByteArray(Charsets.UTF_8))
    }
}
