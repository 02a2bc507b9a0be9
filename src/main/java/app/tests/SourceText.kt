/*
 * Recovers a node's source text by decoding the byte range between its offsets from a UTF-8 copy.
 */
package app.tests

/** The text a tree was parsed from; tree-sitter's offsets count its UTF-8 bytes. */
class SourceText(text: String) {
    private val bytes = text.toByteArray(Charsets.UTF_8)

    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}
