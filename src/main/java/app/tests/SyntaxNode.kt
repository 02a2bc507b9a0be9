/*
 * Copies a tree-sitter parse into plain Kotlin objects, so the native parser and tree can be
 * closed as soon as parsing ends. The constructor builds every child recursively and eagerly, and
 * each child gets its parent link. It also records the first child for each grammar field.
 * `descendants` walks the tree in preorder and `ancestors` follows the parent links upward.
 */
package app.tests

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser

/**
 * One node of a parsed tree. The whole tree is built once per parse, so a node reached twice is the
 * same object. Lines are 1-based.
 */
class SyntaxNode private constructor(node: TSNode, val parent: SyntaxNode?) {
    val type: String = node.type
    val isNamed: Boolean = node.isNamed
    val isMissing: Boolean = node.isMissing
    val isExtra: Boolean = node.isExtra
    val startLine: Int = node.startPoint.row + 1
    val endLine: Int = node.endPoint.row + 1

    /** Offsets into the UTF-8 bytes of the parsed text, read by [SourceText]. */
    internal val startByte: Int = node.startByte
    internal val endByte: Int = node.endByte

    /**
     * This must be declared before `children`, because the children initializer writes into it; in
     * the reverse order it would still be null at that point.
     */
    private val fields = HashMap<String, SyntaxNode>()

    /**
     * `putIfAbsent` keeps the first child when a field name repeats among siblings.
     */
    val children: List<SyntaxNode> = List(node.childCount) { i ->
        SyntaxNode(node.getChild(i), this).also { child ->
            node.getFieldNameForChild(i)?.let { fields.putIfAbsent(it, child) }
        }
    }

    /** The first child under the grammar field [name]. */
    fun childByField(name: String): SyntaxNode? = fields[name]

    fun firstChild(type: String): SyntaxNode? = children.firstOrNull { it.type == type }

    /** Every node below this one, in document order. */
    fun descendants(): Sequence<SyntaxNode> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }

    /** The parent, its parent, and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    companion object {
        fun parse(language: TSLanguage, text: String): SyntaxNode =
            TSParser().use { parser ->
                parser.setLanguage(language)
                // The whole object tree is built inside both `use` blocks, so no TSNode is kept
                // after the tree and parser close.
                parser.parseString(null, text).use { tree -> SyntaxNode(tree.rootNode, null) }
            }
    }
}
