package app.tests

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * C/C++ declared-test detector over tree-sitter's C++ grammar. Covers Google Test, Catch2,
 * doctest, and Boost.Test, identified by their macro names.
 */
object CppTestDetector : TestDeclarer {
    private val googleTestMacros = setOf("TEST", "TEST_F", "TEST_P", "TYPED_TEST", "TYPED_TEST_P")
    private val catchCaseMacros = setOf("TEST_CASE", "SCENARIO", "DOCTEST_TEST_CASE")
    private val catchFixtureMacros = setOf("TEST_CASE_METHOD", "TEST_CASE_FIXTURE", "SCENARIO_METHOD")
    private val boostCaseMacros = setOf("BOOST_AUTO_TEST_CASE", "BOOST_FIXTURE_TEST_CASE")

    /**
     * Doctest suite macros; the suite's first string argument labels the tests inside it.
     */
    private val suiteMacros = setOf("TEST_SUITE", "DOCTEST_TEST_SUITE")

    /**
     * Doctest suites label the tests inside them with the suite's first string argument.
     * `TEST_SUITE("feature") { ... }` parses as a call statement followed by a sibling
     * `compound_statement`, the body, which is the labelled node; other forms parse as type-less
     * function definitions.
     */
    override fun label(node: SyntaxNode, source: SourceText): String? {
        if (node.type == "compound_statement") {
            val siblings = node.parent?.children ?: return null
            val call = siblings.getOrNull(siblings.indexOf(node) - 1)?.firstChild("call_expression") ?: return null
            if (source.text(call.childByField("function") ?: return null) !in suiteMacros) return null
            val first = call.childByField("arguments")?.children?.firstOrNull { it.isNamed && !it.isMissing } ?: return null
            return readStringLiteral(first, source)
        }
        // A declared return type means this is an ordinary function, not a suite.
        if (node.type != "function_definition" || node.childByField("type") != null) return null
        val declarator = node.childByField("declarator") ?: return null
        if (declarator.type != "function_declarator") return null
        if (source.text(declarator.childByField("declarator") ?: return null) !in suiteMacros) return null
        // Missing nodes are placeholders from tree-sitter error recovery. Only real arguments
        // count.
        val first = declarator.childByField("parameters")?.children
            ?.firstOrNull { it.isNamed && !it.isMissing }
            ?: return null
        return readStringLiteral(first, source)
    }

    override fun declareTest(node: SyntaxNode, source: SourceText, owners: List<String>, index: Int): DeclaredTest? {
        if (node.type == "call_expression") {
            val name = source.text(node.childByField("function") ?: return null)
            val args = node.childByField("arguments")?.children
                ?.filter { it.isNamed && !it.isMissing }
                .orEmpty()
            // The macro call's statement and its body are parsed as siblings, so the body is the
            // statement's next sibling. The test then ends where the body ends, or at the call when
            // there is no body.
            val statement = node.parent
            val compound = statement?.parent?.children?.let { it.getOrNull(it.indexOf(statement) + 1) }
                ?.takeIf { it.type == "compound_statement" }
            val end = compound?.endLine ?: node.endLine
            when (name) {
                in catchCaseMacros -> {
                    // A case without a non-blank string title yields no test.
                    val title = readStringLiteral(args.firstOrNull() ?: return null, source)
                        ?: return null
                    return DeclaredTest(TestKind.TEST, title, owners, node.startLine, end)
                }
                in catchFixtureMacros -> {
                    // The fixture comes first and the title second. For example,
                    // TEST_CASE_METHOD(Fx, "runs") gives the title "runs" with Fx appended to
                    // owners.
                    if (args.size < 2) return null
                    val fixture = readIdentifier(args[0], source) ?: return null
                    val title = readStringLiteral(args[1], source) ?: return null
                    return DeclaredTest(TestKind.TEST, title, owners + fixture, node.startLine, end)
                }
                else -> return null
            }
        }
        // Test macros followed directly by a body parse as type-less function definitions.
        if (node.type != "function_definition" || node.childByField("type") != null) return null
        val declarator = node.childByField("declarator") ?: return null
        if (declarator.type != "function_declarator") return null
        val name = source.text(declarator.childByField("declarator") ?: return null)
        val params = declarator.childByField("parameters")?.children
            ?.filter { it.isNamed && !it.isMissing }
            .orEmpty()
        when (name) {
            in googleTestMacros -> {
                // Both arguments must be bare names. For example, TEST(Math, Adds) gives the name
                // "Adds" with "Math" appended to owners.
                if (params.size != 2) return null
                if (params.any { it.type != "parameter_declaration" }) return null
                val suite = readIdentifier(params[0], source) ?: return null
                val test = readIdentifier(params[1], source) ?: return null
                return DeclaredTest(TestKind.TEST, test, owners + suite, node.startLine, node.endLine)
            }
            in catchCaseMacros -> {
                val title = readStringLiteral(params.firstOrNull() ?: return null, source)
                    ?: return null
                return DeclaredTest(TestKind.TEST, title, owners, node.startLine, node.endLine)
            }
            in catchFixtureMacros -> {
                if (params.size < 2) return null
                val fixture = readIdentifier(params[0], source) ?: return null
                val title = readStringLiteral(params[1], source) ?: return null
                return DeclaredTest(
                    TestKind.TEST,
                    title,
                    owners + fixture,
                    node.startLine,
                    node.endLine,
                )
            }
            in boostCaseMacros -> {
                val test = readIdentifier(params.firstOrNull() ?: return null, source)
                    ?: return null
                // If the second argument is absent or not a bare name, the test keeps only the
                // enclosing owners.
                val fixture = if (name == "BOOST_FIXTURE_TEST_CASE" && params.size >= 2) {
                    readIdentifier(params[1], source)
                } else {
                    null
                }
                val scope = if (fixture != null) owners + fixture else owners
                return DeclaredTest(TestKind.TEST, test, scope, node.startLine, node.endLine)
            }
            else -> return null
        }
    }

    override fun isDeclared(node: SyntaxNode): Boolean = node.type in
        setOf(
            "function_definition",
            "lambda_expression",
        )

    /**
     * Reads a bare identifier or type name. A parameter declaration counts only when it has no
     * declarator and exactly one named child; anything else yields `null`.
     */
    private fun readIdentifier(node: SyntaxNode, source: SourceText): String? {
        // A parameter with a declarator, such as `int x`, is not a bare name.
        if (node.type == "parameter_declaration" && node.childByField("declarator") != null) return null
        val target = if (node.type == "parameter_declaration") {
            node.children.filter { it.isNamed && !it.isMissing }.singleOrNull() ?: return null
        } else {
            node
        }
        if (target.type !in setOf("type_identifier", "identifier")) return null
        val text = source.text(target).trim()
        return text.ifEmpty { null }
    }

    /** First string_literal or raw_string_literal in document order anywhere under [node], with
     * its encoding prefix and surrounding quotes removed; a raw literal yields its content alone.
     * `null` when no literal is present or its text is blank. */
    private fun readStringLiteral(node: SyntaxNode, source: SourceText): String? {
        val literal = findNode(
            node,
        ) { n -> n.type == "string_literal" || n.type == "raw_string_literal" } ?: return null
        val content = literal.children.firstOrNull { it.type == "raw_string_content" }
        if (content != null) return source.text(content).trim().ifEmpty { null }
        var raw = source.text(literal).trim()
        // An encoding prefix such as L or u8 stands before the opening quote.
        raw = raw.substring(raw.indexOf('"').coerceAtLeast(0))
        // A lone quote both starts and ends the text. Without the length check, substring(1, 0)
        // would throw.
        if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2) {
            raw = raw.substring(1, raw.length - 1)
        }
        return raw.trim().ifEmpty { null }
    }

    /** Depth-first search for the first node satisfying [predicate]. */
    private fun findNode(root: SyntaxNode, predicate: (SyntaxNode) -> Boolean): SyntaxNode? {
        val stack = ArrayDeque<SyntaxNode>().apply { addLast(root) }
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            if (predicate(current)) return current
            // Children are pushed in reverse so the leftmost is popped first, which gives document
            // order.
            for (child in current.children.asReversed()) stack.addLast(child)
        }
        return null
    }
}
