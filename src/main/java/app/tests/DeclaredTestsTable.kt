/*
 * Exposed table storing declared tests, one row per test, with an indexed file_id linking each row
 * to its file.
 */
package app.tests

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Declared tests stored per indexed file.
 */
object DeclaredTestsTable : Table("declared_tests") {
    val fileId = integer("file_id").index()
    /**
     * Five characters fit both TestKind names.
     */
    val kind = varchar("kind", 5)
    val name = text("name")
    val owners = text("owners")
    val firstLine = integer("first_line")
    val lastLine = integer("last_line")
}
