/*
 * Recognises Rust tests syntactically: an inline `mod` with a body is labelled as a suite by its
 * name, and a `function_item` is a test when one of the `#[…]` attributes directly above it is
 * named `test`, `rstest` or `test_case`. The test's span starts at its earliest such attribute, so
 * `#[test] fn a()` starts on the attribute's line.
 */
package app.tests

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/** Rust declarations: functions with a `#[test]`-like attribute are tests; an inline `mod` with a body is a suite. */
object RustTestDetector : TestDeclarer {
    override fun isDeclared(node: SyntaxNode): Boolean =
        node.type in setOf("function_item", "impl_item", "trait_item", "closure_expression")

    override fun label(
        node: SyntaxNode,
        source: SourceText,
    ): String? =
        if (node.type == "mod_item" && node.childByField("body") != null) {
            node.childByField("name")?.let(source::text)
        } else {

            null
        }

    override fun declareTest(
        node: SyntaxNode,
        source: SourceText,
        owners: List<String>,
        index: Int,
    ): DeclaredTest? {
        if (node.type != "function_item") return null
        val attributes = leadingAttributes(node, index)
        // Returns here when there are no attributes at all, so `minOf` below always has a
        // non-empty list.
        if (attributes.none { attributeName(it, source) in rustTestAttributes }) return null

        val name = node.childByField("name")?.let(source::text) ?: return null
        return DeclaredTest(TestKind.TEST, name, owners, attributes.minOf { it.startLine }, node.endLine)
    }

    /** The contiguous `#[…]` attributes directly above the item, nearest first; extra nodes do not break the run. */
    private fun leadingAttributes(
        node: SyntaxNode,
        index: Int,
    ): List<SyntaxNode> {
        val siblings = node.parent?.children ?: return emptyList()
        // The passed index is used only if it really points at this node; otherwise a linear
        // search runs, and a node that is not found gives -1, an empty loop and no attributes.
        val position = if (index in siblings.indices && siblings[index] === node) index else siblings.indexOf(node)
        val attributes = ArrayList<SyntaxNode>()
        var i = position - 1
        while (i >= 0) {
            val sibling = siblings[i]
            if (sibling.isExtra) {
                i--
                continue
            }
            // Any other item, such as a preceding function, ends the run, so its attributes are
            // never borrowed.
            if (sibling.type != "attribute_item") break
            attributes += sibling
            i--
        }
        return attributes
    }

    private val rustTestAttributes = setOf("test", "rstest", "test_case")

    /** `test` of `#[test]` and of `#[tokio::test]`, `rstest` of `#[rstest::rstest]`. */
    private fun attributeName(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        val attribute = node.firstChild("attribute") ?: return null
        // For `#[tokio::test]` the target is a `scoped_identifier` whose `name` is `test`; for
        // `#[test_case(1)]` it is the identifier `test_case`.
        val target = attribute.children.firstOrNull { !it.isExtra } ?: return null
        return when (target.type) {
            "identifier" -> source.text(target)
            "scoped_identifier" -> target.childByField("name")?.let(source::text)
            else -> null
        }
    }
}
