/*
 * Picks a tree-sitter language and a TestDeclarer by file extension, parses the file, and walks
 * the tree to collect DeclaredTest entries. When the declarer labels a node, that node becomes a
 * SUITE, and its label is appended to the owners of everything beneath it. Otherwise `declareTest`
 * may yield a test, and `isDeclared` stops descent below a node. The result also carries a SHA-256
 * of the raw bytes and the package name, if any.
 */
package app.tests

import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.GoTestGrammar
import com.altatix.testindexer.IndexedTests
import com.altatix.testindexer.TestKind
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Indexes one file: parses it with the grammar for its extension and walks the tree with that grammar's declarer. */
object TestIndexer {
    /**
     * The language is held as a constructor reference, so each parse creates its own TSLanguage.
     */
    private class Grammar(val language: () -> TSLanguage, val declarer: TestDeclarer)

    private val grammars: Map<String, Grammar> = buildMap {
        val cpp = Grammar(::TreeSitterCpp, CppTestDetector)
        listOf("c", "cc", "cpp", "cxx", "h", "hh", "hpp").forEach { put(it, cpp) }
        val js = Grammar(::TreeSitterJavascript, JsTestDetector)
        listOf("js", "mjs", "cjs", "jsx").forEach { put(it, js) }
        val kotlin = Grammar(::TreeSitterKotlin, KotlinJUnitDetector)
        listOf("kt", "kts").forEach { put(it, kotlin) }
        /**
         * Java files use the same declarer as Kotlin files.
         */
        put("java", Grammar(::TreeSitterJava, KotlinJUnitDetector))
        put("py", Grammar(::TreeSitterPython, PythonTestDetector))
        put("rs", Grammar(::TreeSitterRust, RustTestDetector))
        put("go", Grammar(::TreeSitterGo, GoTestGrammar))
    }

    /** The node types that hold a file's package: Go, Java and Kotlin. */
    private val packageClauses = setOf("package_clause", "package_declaration", "package_header")

    /** The file's tests, or null when no declarer reads files with its extension. */
    fun index(path: Path): IndexedTests? {
        // The match is case-sensitive: "A.KT" gives "KT" and no grammar, and a name without a dot
        // gives "", which matches no key.
        val grammar = grammars[path.fileName.toString().substringAfterLast('.', "")] ?: return null
        val bytes = Files.readAllBytes(path)
        val text = String(bytes, Charsets.UTF_8)
        val root = SyntaxNode.parse(grammar.language(), text)
        val source = SourceText(text)
        val tests = ArrayList<DeclaredTest>()

        // `index` is the node's position among its parent's children, and it is passed on to
        // `declareTest`.
        fun walk(node: SyntaxNode, owners: List<String>, index: Int) {
            val label: String? = grammar.declarer.label(node, source)
            // A labelled node is recorded only as a suite: `declareTest` is not asked about it,
            // and its children are walked with the label added to the owners.
            if (label != null) {
                tests += DeclaredTest(TestKind.SUITE, label, owners, node.startLine, node.endLine)
                node.children.forEachIndexed { i, child -> walk(child, owners + label, i) }
                return
            }
            grammar.declarer.declareTest(node, source, owners, index)?.let { tests += it }
            if (!grammar.declarer.isDeclared(node)) node.children.forEachIndexed { i, child -> walk(child, owners, i) }
        }
        walk(root, emptyList(), 0)

        // The hash covers the file's bytes as read, not the decoded text, as 64 lowercase hex
        // digits, which matches the width of the `hash` column.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Only the root's direct children are searched, and the clause's first named child
        // supplies the text: "package calc" gives "calc".
        val pkg = root.children.firstOrNull { it.type in packageClauses }
            ?.children?.firstOrNull { it.isNamed }?.let(source::text)
        return IndexedTests(hash, pkg, tests)
    }
}
