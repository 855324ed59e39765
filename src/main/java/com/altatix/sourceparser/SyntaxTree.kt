/*
 * Recovers a node's text by decoding the UTF-8 bytes between its start and end offsets.
 */
package com.altatix.sourceparser

/** A parsed source: its [root] node and the text each node spans. */
class SyntaxTree internal constructor(val root: SyntaxNode, private val source: ByteArray) {
    fun text(node: SyntaxNode): String =
        String(source, node.node.startByte, node.node.endByte - node.node.startByte, Charsets.UTF_8)
}
