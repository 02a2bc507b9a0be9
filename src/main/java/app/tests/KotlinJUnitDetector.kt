package app.tests

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * Kotlin/Java JUnit declarations: a class or object is a suite labelled by its name; a function or
 * method annotated with `@Test` or one of its siblings (`@ParameterizedTest`, `@RepeatedTest`,
 * `@TestFactory`, `@TestTemplate`) is a single test. Annotation names are matched exactly.
 */
object KotlinJUnitDetector : TestDeclarer {
    private val testAnnotations =
        setOf("Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate")

    override fun isDeclared(node: SyntaxNode): Boolean =
        node.type in setOf("function_declaration", "method_declaration", "constructor_declaration", "lambda_literal")

    override fun label(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        if (node.type != "class_declaration" && node.type != "object_declaration") return null
        // Use the `name` field when the grammar supplies one, else the first `type_identifier`
        // child.
        val nameNode = node.childByField("name") ?: node.firstChild("type_identifier") ?: return null
        val raw = source.text(nameNode)
        // Backticked names are unwrapped, so `` `my suite` `` becomes `my suite`; an empty result
        // labels nothing.
        return raw.removeSurrounding("`").takeIf { it.isNotEmpty() }
    }

    override fun declareTest(
        node: SyntaxNode,
        source: SourceText,
        owners: List<String>,
        index: Int,
    ): DeclaredTest? {
        // Only tests inside a suite are declared.
        if (owners.isEmpty()) return null
        // `method_declaration` covers Java methods; constructors and lambdas never declare a test.
        if (node.type != "function_declaration" && node.type != "method_declaration") return null

        // One matching annotation anywhere among the modifiers is enough.
        val annotated =
            node.firstChild("modifiers")?.children.orEmpty().any { modifier ->
                annotationNames(modifier, source).any { it in testAnnotations }
            }
        if (!annotated) return null

        val nameNode = node.childByField("name") ?: node.firstChild("simple_identifier") ?: return null
        val name = source.text(nameNode).removeSurrounding("`").takeIf { it.isNotEmpty() } ?: return null
        return DeclaredTest(TestKind.TEST, name, owners, node.startLine, node.endLine)
    }

    /** The annotation names a modifiers entry carries. */
    private fun annotationNames(
        modifier: SyntaxNode,
        source: SourceText,
    ): List<String> =
        when (modifier.type) {
            "marker_annotation" -> listOfNotNull(annotationName(modifier, source))
            "annotation" -> {
                // A present `name` field wins; the children are read only when it is missing.
                annotationName(modifier, source)?.let { listOf(it) }
                    // Without a `name` field, read the names from `user_type` / `constructor_invocation` children.
                    ?: argumentTypeNames(modifier, source)
            }
            else -> emptyList()
        }

    private fun annotationName(
        modifier: SyntaxNode,
        source: SourceText,
    ): String? {
        val invocation = modifier.childByField("name") ?: return null
        // Use the nested `name` field when the name node has one, else the whole name node's text.
        val outer = invocation.childByField("name") ?: invocation
        return source.text(outer)
    }

    /** The type names of the annotation's direct `user_type` and `constructor_invocation` children. */
    private fun argumentTypeNames(
        modifier: SyntaxNode,
        source: SourceText,
    ): List<String> =
        modifier.children.mapNotNull { child ->
            val type =
                when (child.type) {
                    "user_type" -> child
                    "constructor_invocation" -> child.firstChild("user_type")
                    else -> null
                }
            type?.let { typeName(it, source) }
        }

    private fun typeName(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        // The result is the last `type_identifier` in source order: `kotlin.test.Test` gives
        // `Test`, and `Foo<Bar>` gives `Foo` because type arguments are never descended into.
        var name: String? = null
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(node)
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            // Type-argument lists are skipped: we want the last identifier of the chain.
            if (current.type == "type_arguments") continue
            if (current.type == "type_identifier") {
                name = source.text(current).removeSurrounding("`")
                // An identifier holds no further name, so its children are not pushed.
                continue
            }
            // Pushed in reverse so children are visited in source order.
            for (i in current.children.size - 1 downTo 0) {
                stack.addLast(current.children[i])
            }
        }
        return name
    }
}
