/*
 * Persists indexing results through Exposed. Each path has one row in `indexed_files`, and its
 * tests are rows in `declared_tests` that point at that row's id. `store` runs in one transaction:
 * it inserts or updates the file row, then replaces every test row for that file.
 */
package app.tests

import com.altatix.testindexer.IndexedTests
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

/** Joins a test's owners, in the `owners` column and in what the start prints. */
internal const val OWNERS_SEPARATOR = " > "

/** The indexed files; `declared_tests.file_id` points at their ids. */
object IndexedFilesTable : IntIdTable("indexed_files") {
    /**
     * The unique index keeps one row per path, which the `singleOrNull` lookup in `store` relies
     * on.
     */
    val path = varchar("path", 4096).uniqueIndex()
    val hash = varchar("hash", 64)
    /**
     * Null for files that have no package clause, such as Python files.
     */
    val pkg = text("pkg").nullable()
}

/** Stores indexed files and their declared tests; storing a path again replaces what it had. */
class TestStore(url: String) {
    private val db = Database.connect(url)

    init {
        // The tables are created when the store is constructed, so `store` can be called straight
        // away.
        transaction(db) { SchemaUtils.create(IndexedFilesTable, DeclaredTestsTable) }
    }

    fun store(path: String, indexed: IndexedTests) {
        // Updating the file row, deleting its old tests and inserting the new ones commit together
        // or not at all.
        transaction(db) {
            val existing = IndexedFilesTable.selectAll().where { IndexedFilesTable.path eq path }
                .singleOrNull()?.get(IndexedFilesTable.id)
            val fileId = if (existing == null) {
                IndexedFilesTable.insertAndGetId {
                    it[IndexedFilesTable.path] = path
                    it[hash] = indexed.hash
                    it[pkg] = indexed.pkg
                }.value
            } else {
                IndexedFilesTable.update({ IndexedFilesTable.id eq existing }) {
                    it[hash] = indexed.hash
                    it[pkg] = indexed.pkg
                }
                // Old tests are removed before the insert below, so storing a path again replaces
                // its tests instead of adding duplicates.
                DeclaredTestsTable.deleteWhere { DeclaredTestsTable.fileId eq existing.value }
                existing.value
            }
            // With an empty test list nothing is inserted, but the file row and its hash are still
            // kept.
            DeclaredTestsTable.batchInsert(indexed.tests) { test ->
                this[DeclaredTestsTable.fileId] = fileId
                this[DeclaredTestsTable.kind] = test.kind.name
                this[DeclaredTestsTable.name] = test.name
                // Top-level tests have no owners and store an empty string here.
                this[DeclaredTestsTable.owners] = test.owners.joinToString(OWNERS_SEPARATOR)
                this[DeclaredTestsTable.firstLine] = test.first
                this[DeclaredTestsTable.lastLine] = test.last
            }
        }
    }
}
