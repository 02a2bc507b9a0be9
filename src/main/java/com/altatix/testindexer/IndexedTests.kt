package com.altatix.testindexer

/**
 * The result of indexing one file: its content hash, package, and declared tests.
 */
data class IndexedTests(
    val hash: String,
    val pkg: String?,
    val tests: List<DeclaredTest>,
)
