/*
 * Kinds of declared test; the C++ detector only ever produces TEST.
 */
package com.altatix.testindexer

enum class TestKind {
    TEST,
    SUITE,
}
