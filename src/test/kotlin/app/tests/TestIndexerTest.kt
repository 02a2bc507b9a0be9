/*
 * Indexes small sources for each supported language and compares the rendered result lines with
 * the expected ones. Each case writes its text into a temporary directory under a file name whose
 * extension selects the grammar. A last case checks the hash, the package and an unsupported
 * extension.
 */
package app.tests

import com.altatix.testindexer.IndexedTests
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Results are compared as lines: kind, owners and name joined by " > ", first-last. */
class TestIndexerTest {
    /**
     * Sources are written under this directory, and a name used again overwrites the earlier file.
     */
    private val dir = Files.createTempDirectory("indexer")

    private fun indexed(fileName: String, text: String): IndexedTests? =
        TestIndexer.index(Files.writeString(dir.resolve(fileName), text.trimIndent()))

    /**
     * `!!` holds because every caller passes an extension that has a grammar.
     */
    private fun tests(fileName: String, text: String): List<String> =
        indexed(fileName, text)!!.tests.map { "${it.kind} ${(it.owners + it.name).joinToString(" > ")} ${it.first}-${it.last}" }

    @Test
    fun cpp() = assertEquals(
        listOf("TEST Math > Adds 1-3", "TEST catch case 4-6", "SUITE suite 7-9", "TEST suite > inner 8-8", "TEST boosty 10-10"),
        tests("t.cpp", """
            TEST(Math, Adds) {
              EXPECT_EQ(2, 1 + 1);
            }
            TEST_CASE("catch case") {
              REQUIRE(1);
            }
            TEST_SUITE("suite") {
              TEST_CASE("inner") {}
            }
            BOOST_AUTO_TEST_CASE(boosty) {}
        """),
    )

    @Test
    fun cppFixturesAndNonBareNames() = assertEquals(
        listOf("TEST Fx > runs 1-1", "TEST Fx > method 2-3", "TEST Fix > fixed 4-4", "TEST plain 5-5"),
        tests("t.hpp", """
            TEST_F(Fx, runs) {}
            TEST_CASE_METHOD(Fx, "method") {
            }
            BOOST_FIXTURE_TEST_CASE(fixed, Fix) {}
            BOOST_FIXTURE_TEST_CASE(plain, Fix<int>) {}
            TEST(Math, int x) {}
            int TEST(Math, Typed) { return 0; }
        """),
    )

    @Test
    fun javascript() = assertEquals(
        listOf("SUITE math 1-4", "TEST math > adds 2-2", "TEST math > nested it 3-3"),
        tests("a.test.js", """
            describe('math', () => {
              test('adds', () => {});
              it("nested it", () => {});
            });
        """),
    )

    @Test
    fun javascriptModifiersTemplatesAndEscapes() = assertEquals(
        listOf("TEST only 1-1", "SUITE pw 2-2", "TEST pw > in pw 2-2", "TEST tab\tA 3-3", "TEST plain template 5-5"),
        tests("a.mjs", """
            it.only.skip('only', () => {});
            test.describe('pw', () => { test('in pw', () => {}) });
            test('tab\t\x41', () => {});
            test(`case ${'$'}{i}`, () => {});
            test(`plain template`, () => {});
            expect(x).toBe('not a test');
            foo.describe('not a suite', () => {});
        """),
    )

    @Test
    fun kotlin() = assertEquals(
        listOf("SUITE CalcTest 3-10", "TEST CalcTest > adds 4-5", "TEST CalcTest > with space 6-8"),
        tests("CalcTest.kt", """
            package com.example

            class CalcTest {
                @Test
                fun adds() {}
                @ParameterizedTest
                @ValueSource(ints = [1])
                fun `with space`(x: Int) {}
                fun helper() {}
            }
            @Test fun outsideSuite() {}
        """),
    )

    @Test
    fun java() = assertEquals(
        listOf("SUITE CalcTest 3-8", "TEST CalcTest > adds 4-5", "TEST CalcTest > qualified 6-6"),
        tests("CalcTest.java", """
            package org.acme;

            class CalcTest {
                @Test
                void adds() {}
                @org.junit.jupiter.api.Test void qualified() {}
                void helper() {}
            }
        """),
    )

    @Test
    fun python() = assertEquals(
        listOf("SUITE TestCalc 1-7", "TEST TestCalc > test_add 2-3", "TEST TestCalc > test_slow 5-7", "TEST testing 8-9"),
        tests("test_calc.py", """
            class TestCalc:
                def test_add(self):
                    pass

                @pytest.mark.slow
                def test_slow(self):
                    pass
            def testing():
                pass
            def Test_upper():
                pass
        """),
    )

    @Test
    fun rust() = assertEquals(
        listOf("TEST outside_attribute_run 1-1", "SUITE tests 2-11", "TEST tests > adds 3-6", "TEST tests > async_one 7-8"),
        tests("lib.rs", """
            #[test] fn outside_attribute_run() {}
            mod tests {
                #[test]
                // a comment does not end the run
                #[ignore]
                fn adds() {}
                #[tokio::test]
                async fn async_one() {}
                #[test]
                const X: i32 = 1; fn after_item() {}
            }
        """),
    )

    @Test
    fun go() = assertEquals(
        listOf("SUITE TestAdd 3-5", "TEST TestAdd > small 4-4", "TEST BenchmarkX 6-6", "TEST ExampleFoo 7-7"),
        tests("a_test.go", """
            package calc

            func TestAdd(t *testing.T) {
            	t.Run("small", func(t *testing.T) {})
            }
            func BenchmarkX(b *testing.B) {}
            func ExampleFoo() {}
            func Tested(t *testing.T) {}
            func TestTwo(t, u *testing.T) {}
            func TestWrongType(t *testing.B) {}
        """),
    )

    @Test
    fun goTableCases() = assertEquals(
        listOf(
            "SUITE TestSlice 1-11", "TEST TestSlice > positional 6-6", "TEST TestSlice > keyed 7-7",
            "SUITE TestMap 12-17", "TEST TestMap > x 13-13",
        ),
        tests("table_test.go", """
            func TestSlice(t *testing.T) {
            	tests := []struct {
            		in   int
            		name string
            	}{
            		{1, "positional"},
            		{name: "keyed", in: 2},
            		{3},
            	}
            	for _, tt := range tests { t.Run(tt.name, func(t *testing.T) {}) }
            }
            func TestMap(t *testing.T) {
            	cases := map[string]int{"x": 1}
            	for name := range cases {
            		t.Run(name, func(t *testing.T) {})
            	}
            }
        """),
    )

    @Test
    fun hashAndPackage() {
        // "package calc" has no indentation, so `trimIndent` leaves it unchanged and the expected
        // hash is computed over the same bytes.
        val go = indexed("p.go", "package calc")!!
        val expected = MessageDigest.getInstance("SHA-256").digest("package calc".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, go.hash)
        assertEquals("calc", go.pkg)
        assertEquals("com.example.deep", indexed("a.kt", "package com.example.deep\nclass A")!!.pkg)
        assertNull(indexed("b.py", "import os")!!.pkg)
        assertNull(indexed("notes.txt", "TEST(A, B) {}"))
    }
}
