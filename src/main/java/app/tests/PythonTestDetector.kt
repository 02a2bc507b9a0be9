package app.tests

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * Python declarations: discovery is purely syntactic — every `class` is a suite labelled by its name,
 * and a `def test*` is a test.
 */
object PythonTestDetector : TestDeclarer {
    override fun isDeclared(node: SyntaxNode): Boolean =
        node.type in setOf("function_definition", "lambda")

    override fun label(
        node: SyntaxNode,
        source: SourceText,
    ): String? =
        if (node.type == "class_definition") {
            // Any class, test or not, labels a suite; a node without a name labels nothing.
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
        if (node.type != "function_definition") return null
        val name = node.childByField("name")?.let(source::text) ?: return null
        // The prefix match is case-sensitive: `test_add` and `testing` pass, `Test_add` does not.
        if (!name.startsWith("test")) return null
        // A decorated test starts at its decorators.
        val start = node.parent?.takeIf { it.type == "decorated_definition" } ?: node
        return DeclaredTest(TestKind.TEST, name, owners, start.startLine, node.endLine)
    }
}
