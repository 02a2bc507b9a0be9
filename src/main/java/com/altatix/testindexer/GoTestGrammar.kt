package com.altatix.testindexer

import app.tests.SourceText
import app.tests.SyntaxNode
import app.tests.TestDeclarer

/** Declares Go tests: top-level Test/Benchmark/Fuzz/Example functions, `.Run` subtests and table entries. */
object GoTestGrammar : TestDeclarer {
    override fun label(node: SyntaxNode, source: SourceText): String? {
        val decl = parseDecl(node, source) ?: return null
        val param = decl.paramName ?: return null // Example declarations carry no testing param
        // The function becomes a label only when its body yields at least one subtest. In that
        // case declareTest returns null for it, so the function is never both a label and a test.
        return if (bodyHasTestCase(node, param, source)) decl.name else null
    }

    override fun declareTest(
        node: SyntaxNode,
        source: SourceText,
        owners: List<String>,
        index: Int,
    ): DeclaredTest? {
        // Empty owners mean the node is a top-level declaration. Non-empty owners mean the
        // node sits under a labelled function and can only be a `.Run` call or a table entry.
        if (owners.isEmpty()) {
            val decl = parseDecl(node, source) ?: return null
            // Declarations whose body yields subtests are not declared here;
            // Example declarations have no testing param and always are.
            if (decl.paramName != null && bodyHasTestCase(node, decl.paramName, source)) return null
            return DeclaredTest(
                kind = TestKind.TEST,
                name = decl.name,
                owners = owners,
                first = node.startLine,
                last = node.endLine,
            )
        }

        return when {
            // t.Run("case", …)
            node.type == "call_expression" -> {
                val name = runCallName(node, source) ?: return null
                DeclaredTest(TestKind.TEST, name, owners, node.startLine, node.endLine)
            }

            // a literal table entry
            node.type == "keyed_element" || node.type == "literal_element" -> {
                // The enclosing function is needed to find the `.Run` call that says which field
                // or key names the case.
                val fn = findEnclosingFunction(node) ?: return null
                val name = lookupLiteralName(node, fn, source) ?: return null
                DeclaredTest(TestKind.TEST, name, owners, node.startLine, node.endLine)
            }

            else -> null
        }
    }

    override fun isDeclared(node: SyntaxNode): Boolean =
        node.type in setOf("function_declaration", "method_declaration")

    /** Parsed Go test declaration info. */
    private data class TopLevelDecl(
        val name: String,
        /** The `*testing.T`/`B`/`F` param name for Test/Benchmark/Fuzz; null for Example. */
        val paramName: String?,
    )

    private fun parseDecl(node: SyntaxNode, source: SourceText): TopLevelDecl? {
        if (node.type != "function_declaration") return null
        // Go's test runner only accepts non-generic test functions with no results, so anything
        // else is rejected.
        if (node.childByField("type_parameters") != null || node.childByField("result") != null) return null
        val name = source.text(node.childByField("name") ?: return null)
        val params = node.childByField("parameters") ?: return null
        return when {
            hasExportedPrefix(name, "Test") -> extractTestingParam(params, "T", source)?.let { TopLevelDecl(name, it) }
            hasExportedPrefix(name, "Benchmark") -> extractTestingParam(params, "B", source)?.let { TopLevelDecl(name, it) }
            hasExportedPrefix(name, "Fuzz") -> extractTestingParam(params, "F", source)?.let { TopLevelDecl(name, it) }
            // An Example must take no parameters. Punctuation and error-recovery placeholder nodes
            // are filtered out, so `()` counts as empty.
            hasExportedPrefix(name, "Example") && params.children.none { it.isNamed && !it.isMissing } ->
                TopLevelDecl(name, null)
            else -> null
        }
    }

    /**
     * True when the function body contains a `.Run` call with a string-literal
     * name, or a table entry whose case name resolves via [lookupLiteralName].
     */
    private fun bodyHasTestCase(
        funcNode: SyntaxNode,
        tParam: String,
        source: SourceText,
    ): Boolean {
        val body = funcNode.childByField("body") ?: return false
        // The walk covers every descendant, including closures, so a `.Run` call nested in a loop
        // or func literal counts.
        for (child in body.descendants()) {
            when {
                child.type == "call_expression" -> {
                    if (runCallName(child, source) != null) return true
                }

                child.type == "keyed_element" || child.type == "literal_element" -> {
                    if (lookupLiteralName(child, funcNode, source) != null) return true
                }
            }
        }
        return false
    }

    /**
     * Returns the subtest name when `callNode` is `<x>.Run("name", …)` with at
     * least two arguments and a non-empty string literal name, else null.
     */
    private fun runCallName(
        callNode: SyntaxNode,
        source: SourceText,
    ): String? {
        val function = callNode.childByField("function") ?: return null
        if (function.type != "selector_expression") return null
        if (source.text(function.childByField("field") ?: return null) != "Run") return null
        val args = callNode.childByField("arguments")?.children
            ?.filter { it.isNamed && !it.isMissing } ?: return null
        // `.Run` needs both a name and a function, so a call with fewer arguments is ignored.
        if (args.size < 2) return null
        // Only a literal name resolves here. `t.Run(tt.name, …)` yields null and is handled
        // through table entries instead.
        return unquoteStringLiteral(args[0], source)?.takeIf(String::isNotEmpty)
    }

    /** The first `function_declaration` among the element's ancestors, or null. */
    private fun findEnclosingFunction(element: SyntaxNode): SyntaxNode? =
        element.ancestors().firstOrNull { it.type == "function_declaration" }

    /**
     * The case name of a Go table entry, or null. Map entries use their string
     * key (only when the body has a `.Run` call with an identifier argument);
     * slice entries use the struct field named by a `.Run` call's selector
     * argument, matched by key or else by position in the element struct.
     */
    private fun lookupLiteralName(
        entryNode: SyntaxNode,
        funcNode: SyntaxNode,
        source: SourceText,
    ): String? {
        // The entry must sit directly in the `{…}` of a composite literal whose type is written
        // out, as in `[]T{…}` or `map[K]V{…}`.
        val literalValue = entryNode.parent ?: return null
        if (literalValue.type != "literal_value") return null
        val outerLiteral = literalValue.parent ?: return null
        if (outerLiteral.type != "composite_literal") return null
        val outerType = outerLiteral.childByField("type") ?: return null

        if (entryNode.type == "keyed_element" && outerType.type == "map_type") {
            // This holds when any `.Run` call takes a plain identifier first, as in `t.Run(name,
            // …)`. It does not check that the identifier ranges over this map.
            if (!hasRunIdentifierArg(funcNode, null, source)) return null
            // The key may be wrapped in a `literal_element`; look through it.
            val firstNamed = entryNode.children
                .firstOrNull { it.isNamed && !it.isMissing }
                ?: return null
            val target = if (firstNamed.type == "literal_element") {
                firstNamed.children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
            } else {
                firstNamed
            }
            return unquoteStringLiteral(target, source)?.takeIf(String::isNotEmpty)
        }

        if (entryNode.type == "literal_element" && outerType.type == "slice_type") {
            // For `t.Run(tt.name, …)` this is "name". Only the first such call in the body is
            // used.
            val runVar = findRunSelectorName(funcNode, source) ?: return null
            val valueContent = entryNode.children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
            // A slice element can be written `{…}` with its type elided, or `T{…}` in full. For
            // the full form, the fields are read from its body.
            if (valueContent.type != "literal_value" && valueContent.type != "composite_literal") {
                return null
            }
            val innerLiteral = if (valueContent.type == "composite_literal") {
                valueContent.childByField("body") ?: return null
            } else {
                valueContent
            }
            val fields = innerLiteral.children.filter { it.isNamed && !it.isMissing }
            // Keyed fields are matched by name first.
            for (field in fields) {
                if (field.type != "keyed_element") continue
                val children = field.children.filter { it.isNamed && !it.isMissing }
                if (children.size < 2) continue
                if (identifierText(children[0], source) != runVar) continue
                val valueNode = if (children[1].type == "literal_element") {
                    children[1].children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
                } else {
                    children[1]
                }
                // A matching key ends the search. A non-string value yields null, and the
                // positional fallback is not tried.
                return unquoteStringLiteral(valueNode, source)?.takeIf(String::isNotEmpty)
            }
            // Positional fallback: field-name list comes from the declared element struct.
            val fieldNames = structFieldNames(outerType, source)
            // For example, with `[]struct{ in, name string }`, runVar "name" gives pos 1. The
            // entry `{"x", "case"}` then resolves to "case".
            val pos = fieldNames.indexOf(runVar)
            // An entry with fewer values than the struct has fields cannot reach pos.
            if (pos < 0 || pos >= fields.size) return null
            val field = fields[pos]
            // Only positional (non-keyed) entries resolve here.
            if (field.type != "literal_element") return null
            val valueNode = field.children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
            return unquoteStringLiteral(valueNode, source)?.takeIf(String::isNotEmpty)
        }

        return null
    }

    /**
     * The field name of the first `.Run` call in the function body whose first
     * argument is a selector (`t.Run(tt.name, …)` yields `name`), or null.
     */
    private fun findRunSelectorName(
        funcNode: SyntaxNode,
        source: SourceText,
    ): String? {
        val body = funcNode.childByField("body") ?: return null
        for (child in body.descendants()) {
            if (child.type != "call_expression") continue
            val function = child.childByField("function") ?: continue
            if (function.type != "selector_expression") continue
            if (source.text(function.childByField("field") ?: continue) != "Run") continue
            val args = child.childByField("arguments")?.children ?: continue
            val first = args.firstOrNull { it.isNamed && !it.isMissing } ?: continue
            if (first.type != "selector_expression") continue
            val name = source.text(first.childByField("field") ?: continue)
            // A selector whose field text is empty or unreadable is skipped, and scanning
            // continues with the next call.
            if (!name.isNullOrEmpty()) return name
        }
        return null
    }

    /**
     * True when `argName` is null and the function body has a `.Run` call whose
     * first argument is a plain identifier.
     */
    private fun hasRunIdentifierArg(
        funcNode: SyntaxNode,
        argName: String?,
        source: SourceText,
    ): Boolean {
        val body = funcNode.childByField("body") ?: return false
        for (child in body.descendants()) {
            if (child.type != "call_expression") continue
            val function = child.childByField("function") ?: continue
            if (function.type != "selector_expression") continue
            if (function.childByField("field")?.let { source.text(it) } != "Run") continue
            val args = child.childByField("arguments")?.children ?: continue
            val first = args.firstOrNull { it.isNamed && !it.isMissing }
            // The only caller passes a null argName, so any identifier first argument is enough.
            if (first != null && argName == null && first.type == "identifier") return true
        }
        return false
    }

    /**
     * Field names, in declaration order, of a slice type's struct element. A
     * `field_declaration` row may declare several names. Returns an empty list
     * when the element isn't a struct.
     */
    private fun structFieldNames(
        typeNode: SyntaxNode,
        source: SourceText,
    ): List<String?> {
        val struct = typeNode.childByField("element") ?: return emptyList()
        if (struct.type != "struct_type") return emptyList()
        val out = mutableListOf<String?>()
        for (row in struct.descendants().filter { it.type == "field_declaration" }) {
            for (name in row.children.filter { it.type == "field_identifier" }) {
                // The list holds null where source text is unavailable, so positions stay aligned
                // with the declared fields.
                out += source.text(name)
            }
        }
        return out
    }

    /**
     * Renders an identifier-shaped node (`identifier` or `field_identifier`) as
     * source text. Other nodes are unwrapped one level to their first named child.
     */
    private fun identifierText(
        node: SyntaxNode,
        source: SourceText,
    ): String? {
        if (node.type == "identifier" || node.type == "field_identifier") {
            return source.text(node)
        }
        // This unwraps one level, for example a `literal_element` wrapping a key. Deeper nesting
        // yields null.
        val inner = node.children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
        if (inner.type != "identifier" && inner.type != "field_identifier") return null
        return source.text(inner)
    }

    /**
     * Unquotes an `interpreted_string_literal` (`"..."`) or `raw_string_literal` (`` `...` ``)
     * node's source text. Returns null for any other node type.
     */
    private fun unquoteStringLiteral(
        node: SyntaxNode,
        source: SourceText,
    ): String? =
        when (node.type) {
            "interpreted_string_literal" -> source.text(node).removeSurrounding("\"")
            "raw_string_literal" -> source.text(node).removeSurrounding("`")
            else -> null
        }

    /**
     * True if `name` is exactly `prefix` or starts with `prefix` followed by a
     * non-lowercase code point: accepts `Test`, `TestFoo` and `Test_Foo`, rejects
     * `Tested` / `Testily`.
     */
    private fun hasExportedPrefix(name: String, prefix: String): Boolean =
        name == prefix ||
            name.startsWith(prefix) && !Character.isLowerCase(name.codePointAt(prefix.length))

    /**
     * Returns the parameter name when `parameters` holds exactly one parameter,
     * declaring at most one name, whose type is `*testing.<typeName>` (where
     * `<typeName>` is `T`, `B`, or `F`); an empty string when that parameter is
     * unnamed; null otherwise.
     */
    private fun extractTestingParam(
        parameters: SyntaxNode,
        typeName: String,
        source: SourceText,
    ): String? {
        // Punctuation and missing nodes are excluded, so `(t *testing.T,)` still counts as one
        // parameter.
        val params = parameters.children.filter { it.isNamed && !it.isMissing }
        if (params.size != 1) return null
        val p = params[0]
        if (p.type != "parameter_declaration") return null
        val idents = p.children.filter { it.type == "identifier" }
        // A row like `t, u *testing.T` declares two names in one parameter and is rejected.
        if (idents.size > 1) return null
        val ptr = p.childByField("type") ?: return null
        if (ptr.type != "pointer_type") return null
        val underlying = ptr.children.firstOrNull { it.isNamed && !it.isMissing } ?: return null
        if (underlying.type != "qualified_type") return null
        val pkg = source.text(underlying.childByField("package") ?: return null)
        val ty = source.text(underlying.childByField("name") ?: return null)
        if (pkg != "testing" || ty != typeName) return null
        // An unnamed parameter such as `func TestX(*testing.T)` yields "" rather than null. This
        // keeps the declaration classed as Test/Benchmark/Fuzz and still scanned for subtests, not
        // treated like an Example.
        return idents.firstOrNull()?.let { source.text(it) } ?: ""
    }
}
