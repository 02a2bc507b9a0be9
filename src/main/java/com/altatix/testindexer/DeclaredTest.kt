package com.altatix.testindexer

/**
 * A single declared test found in an indexed file.
 *
 * [owners] is the chain of enclosing test scopes; fixture names are appended to it.
 */
data class DeclaredTest(
    val kind: TestKind,
    val name: String,
    val owners: List<String>,
    val first: Int,
    val last: Int,
)
