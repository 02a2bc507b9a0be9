package app.tests

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/**
 * JavaScript test-framework declarations: `test()`, `it()` and `specify()` calls are tests, `describe()`,
 * `suite()` and `context()` calls are suites. A declaration names itself with a string literal — a name
 * that is only known at run time via an interpolated template (`` test(`case ${i}`, ...) ``) is not a
 * static name, so it declares nothing. Modifier properties (`.only`, `.skip`, `.concurrent`, …) are
 * peeled off the callee before matching it.
 */
object JsTestDetector : TestDeclarer {
    private val testNames = setOf("test", "it", "specify")
    private val describeNames = setOf("describe", "suite", "context")
    private val modifierNames =
        setOf(
            "only", "skip", "todo", "concurrent", "sequential",
            "fails", "failing", "fixme", "fail", "serial", "parallel",
        )

    override fun isDeclared(node: SyntaxNode): Boolean = false

    override fun label(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        // Only describe-style calls label a suite; `test.describe(…)` qualifies because calleeName
        // reports it as `describe`.
        if (calleeName(node, source) !in describeNames) return null
        return stringArgument(node, source)
    }

    override fun declareTest(
        node: SyntaxNode,
        source: SourceText,
        owners: List<String>,
        index: Int,
    ): DeclaredTest? {
        if (calleeName(node, source) !in testNames) return null
        // No static name, no test: a variable or an interpolated template as the first argument
        // declares nothing.
        val name = stringArgument(node, source) ?: return null
        return DeclaredTest(TestKind.TEST, name, owners, node.startLine, node.endLine)
    }

    /** The bare callee name: `test` from `test.only(…)`, `describe` from `describe.skip(…)`. */
    private fun calleeName(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        if (node.type != "call_expression") return null
        var callee = node.childByField("function") ?: return null

        // Modifiers are peeled from the outside in: `it.only.skip(…)` becomes `it.only`, then
        // `it`. Any other property, as in `expect(x).toBe(…)`, leaves the call unmatched.
        while (callee.type == "member_expression") {
            val property = callee.childByField("property")?.let(source::text)
            val inner = callee.childByField("object") ?: return null

            // This is checked before the modifier test, so `test.describe.only(…)` resolves to
            // `describe` once `.only` is peeled.
            if (property == "describe") {
                // `test.describe(…)` is a suite only when `describe` sits directly on a bare `test`.
                return if (inner.type == "identifier" && source.text(inner) == "test") "describe" else null
            }
            if (property !in modifierNames) return null
            callee = inner
        }
        // A computed callee such as `factory()(…)` or `obj[key](…)` has no bare name.
        return if (callee.type == "identifier") source.text(callee) else null
    }

    /**
     * The first argument's string value for a plain or non-interpolated template literal. Templates
     * with `${…}` substitutions are dynamic names and yield null.
     */
    private fun stringArgument(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        val arguments = node.childByField("arguments") ?: return null
        val first = arguments.children?.firstOrNull { it.isNamed && !it.isExtra } ?: return null
        val value =
            when (first.type) {
                "string" -> templateText(first, source)
                "template_string" -> {
                    if (first.children.any { it.type == "template_substitution" }) {
                        null
                    } else {
                        templateText(first, source)
                    }
                }
                else -> null
            }
        // An empty literal such as `test('', …)` counts as unnamed.
        return value?.takeIf { it.isNotEmpty() }
    }

    /** Decodes a string/template node into its runtime text, interpreting escape sequences. */
    private fun templateText(
        node: SyntaxNode,
        source: SourceText,
    ): String {
        val out = StringBuilder()
        // Other children, such as the quote delimiters, add nothing.
        for (part in node.children) {
            when (part.type) {
                "string_fragment" -> out.append(source.text(part))
                "escape_sequence" -> out.append(unescape(source.text(part)))
            }
        }
        return out.toString()
    }

    /** Maps a JavaScript escape token to the character it denotes; unknown escapes drop the backslash. */
    private fun unescape(raw: String): String =
        when (raw) {
            "\\n" -> "\n"
            "\\t" -> "\t"
            "\\r" -> "\r"
            "\\0" -> "\u0000"
            "\\b" -> "\b"
            "\\f" -> "\u000C"
            "\\v" -> "\u000B"

            // Line continuation: contributes nothing to the string value.
            "\\\n", "\\\r", "\\\r\n" -> ""

            else -> {
                when {
                    raw.startsWith("\\u{") ->
                        raw.removePrefix("\\u{").removeSuffix("}").toIntOrNull(16)
                            ?.takeIf(Character::isValidCodePoint)
                            ?.let { String(Character.toChars(it)) }
                            ?: raw
                    raw.startsWith("\\u") && raw.length == 6 ->
                        raw.drop(2).toIntOrNull(16)?.toChar()?.toString() ?: raw
                    // This needs exactly two hex digits: `\x41` gives "A".
                    raw.startsWith("\\x") && raw.length == 4 ->
                        raw.drop(2).toIntOrNull(16)?.toChar()?.toString() ?: raw
                    else -> raw.drop(1) // unknown escape: drop the backslash
                }
            }
        }
}
