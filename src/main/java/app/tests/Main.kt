/*
 * Collects paths and an optional `--db` URL from the arguments, then indexes every regular file
 * under each path with TestIndexer. Each indexed file is stored in TestStore and printed with its
 * tests. A path that does not exist is reported, and the remaining paths are still processed.
 */
package app.tests

import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Indexes the files at the given paths (directories are walked), prints each file's declared tests
 * and stores them in the database at `--db URL`.
 */
fun main(args: Array<String>) {
    var url = "jdbc:h2:./test-index"
    val paths = ArrayList<String>()
    var i = 0
    while (i < args.size) {
        if (args[i] == "--db") {
            // `++i` consumes the URL so the `i++` below steps past it; a trailing `--db` with
            // nothing after it exits with code 2.
            url = args.getOrNull(++i) ?: run {
                System.err.println("--db needs a JDBC URL")
                exitProcess(2)
            }
        } else {
            paths += args[i]
        }
        i++
    }
    val store = TestStore(url)
    var missing = false
    for (arg in paths) {
        val root = Path.of(arg)
        if (!Files.exists(root)) {
            System.err.println("$arg: no such file or directory")
            missing = true
            continue
        }
        // `use` closes the walk stream, and sorting fixes the output order by path.
        val files = Files.walk(root).use { walk -> walk.filter(Files::isRegularFile).sorted().toList() }
        for (file in files) {
            // Files whose extension has no grammar come back null and are skipped without a
            // message.
            val indexed = TestIndexer.index(file) ?: continue
            store.store(file.toAbsolutePath().normalize().toString(), indexed)
            println("$file${indexed.pkg?.let { " (package $it)" } ?: ""}")
            for (test in indexed.tests) {
                println("  ${test.kind} ${(test.owners + test.name).joinToString(OWNERS_SEPARATOR)} ${test.first}-${test.last}")
            }
        }
    }
    // Exit code 1 is set only after all other paths have been indexed.
    if (missing) exitProcess(1)
}
