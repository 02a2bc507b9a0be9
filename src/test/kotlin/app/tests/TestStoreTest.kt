/*
 * Stores one Python file, rewrites it and stores it again under the same path. Then it checks that
 * only one file row remains, carrying the new hash, and that only the new file's tests are left.
 */
package app.tests

import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class TestStoreTest {
    @Test
    fun storingAFileAgainReplacesItsTests() {
        // `DB_CLOSE_DELAY=-1` keeps the H2 in-memory database alive between connections, so the
        // second `Database.connect` below sees the same data.
        val url = "jdbc:h2:mem:store;DB_CLOSE_DELAY=-1"
        val store = TestStore(url)
        val file = Files.createTempDirectory("store").resolve("test_a.py")
        Files.writeString(file, "def test_old():\n    pass\n")
        store.store(file.toString(), TestIndexer.index(file)!!)
        Files.writeString(file, "class TestA:\n    def test_new(self):\n        pass\n")
        val indexed = TestIndexer.index(file)!!
        store.store(file.toString(), indexed)

        transaction(Database.connect(url)) {
            val files = IndexedFilesTable.selectAll().map {
                listOf(it[IndexedFilesTable.id].value, it[IndexedFilesTable.path], it[IndexedFilesTable.hash])
            }
            val id = files.single()[0]
            assertEquals(listOf(id, file.toString(), indexed.hash), files.single())
            val rows = DeclaredTestsTable.selectAll().map {
                with(DeclaredTestsTable) { listOf(it[fileId], it[kind], it[owners], it[name], it[firstLine], it[lastLine]) }
            }
            // The suite's owners column is "" because an empty owners list joins to an empty
            // string, and no row for `test_old` remains.
            assertEquals(listOf(listOf(id, "SUITE", "", "TestA", 1, 3), listOf(id, "TEST", "TestA", "test_new", 2, 3)), rows)
        }
    }
}
