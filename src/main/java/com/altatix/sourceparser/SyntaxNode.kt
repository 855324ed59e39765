/*
 * Wraps a tree-sitter node: children gives only the named children, while walk visits every node,
 * anonymous tokens included.
 */
package com.altatix.sourceparser

import org.treesitter.TSNode

/** One node of a [SyntaxTree]; [kind] is the grammar's node type. */
class SyntaxNode internal constructor(internal val node: TSNode) {
    val kind: String get() = node.type

    /** The named children, in order. */
    val children: List<SyntaxNode> get() = (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }

    /** The child in the grammar field [name], or null. */
    fun field(name: String): SyntaxNode? = node.getChildByFieldName(name)?.takeUnless { it.isNull }?.let(::SyntaxNode)

    /** This node, then every descendant, in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        // Children are pushed last to first so that the first child is popped next, which gives a
        // depth-first pre-order in source order.
        val stack = ArrayDeque(listOf(node))
        while (stack.isNotEmpty()) {
            val next = stack.removeLast()
            yield(SyntaxNode(next))
            for (i in next.childCount - 1 downTo 0) stack.addLast(next.getChild(i))
        }
    }
}
