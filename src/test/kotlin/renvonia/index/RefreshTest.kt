/*
 * Checks incremental refresh of an indexed project. Each test indexes a few small sources, changes
 * files on disk under src, calls refresh with the changed paths, and then asserts both the
 * RefreshResult figures and what the callee queries now answer. The cases cover edits, deletions
 * and additions, and the RefreshPlanner's propagation of overload names. They also cover a failing
 * SCIP stage that must leave earlier answers intact, paths that trigger no work or a full rebuild,
 * and a db opened read-only.
 */
package renvonia.index

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import renvonia.api.IndexConfig
import renvonia.api.Lang
import renvonia.api.MutableRenvoNiaDb
import renvonia.api.RefreshResult
import renvonia.index.scip.ScipIndexingException
import renvonia.indexMutableProject
import renvonia.indexProject
import renvonia.store.GraphStore
import renvonia.writeProject
import java.nio.file.Files
import java.nio.file.Path

class RefreshTest {
    /**
     * Three one-class Kotlin sources. Only A calls across files, into B, so an edit to B shows up
     * in A's callees, while D can be deleted without touching any other file.
     */
    private val files = mapOf(
        "A.kt" to "class A { fun a() { B().c() } }",
        "B.kt" to "class B { fun b() {} }",
        "D.kt" to "class D { fun d() {} }",
    )

    /**
     * Answers the set of callee fqns of the method with this fqn. The !! makes the test fail with
     * a NullPointerException when the method is not in the index, and the set ignores order and
     * duplicate edges.
     */
    private fun MutableRenvoNiaDb.callees(fqn: String) =
        calleesOf(methodByFqn(fqn)!!.id, false).map { it.callee.fqn }.toSet()

    @Test
    fun `an edited file is re-indexed and a caller in another file sees its new method`(@TempDir tmp: Path) {
        indexMutableProject(tmp, files).use { db ->
            assertEquals(setOf("kotlin::B#<init>/0"), db.callees("kotlin::A#a/0"))
            writeProject(tmp.resolve("src"), mapOf("B.kt" to "class B { fun b() { c() }\nfun c() {} }"))

            // The path is relative here, while other tests pass absolute paths under src; both
            // forms are counted as a refreshed project file.
            val result = db.refresh(listOf(Path.of("B.kt")))

            assertEquals(false to 1, result.rebuilt to result.refreshedFiles)
            assertEquals(setOf("kotlin::B#c/0"), db.callees("kotlin::B#b/0"))
            // A.kt was not among the changed paths, yet its call to c now binds to B's new method,
            // so refreshing B also re-resolves calls made from other files.
            assertEquals(setOf("kotlin::B#<init>/0", "kotlin::B#c/0"), db.callees("kotlin::A#a/0"))
        }
    }

    @Test
    fun `a deleted file's methods are dropped and an added file's are indexed`(@TempDir tmp: Path) {
        indexMutableProject(tmp, files).use { db ->
            val src = tmp.resolve("src")
            Files.delete(src.resolve("D.kt"))
            writeProject(src, mapOf("E.kt" to "class E { fun e() { B().b() } }"))

            // The deleted D.kt is passed along with the new E.kt, and both count toward
            // refreshedFiles, giving 2.
            val result = db.refresh(listOf(src.resolve("D.kt"), src.resolve("E.kt")))

            assertEquals(false to 2, result.rebuilt to result.refreshedFiles)
            assertNull(db.methodByFqn("kotlin::D#d/0"))
            assertEquals(setOf("kotlin::B#<init>/0", "kotlin::B#b/0"), db.callees("kotlin::E#e/0"))
        }
    }

    @Test
    fun `a change to one of two overloads of one arity propagates their name`(@TempDir tmp: Path) {
        // Two overloads of c that both take two parameters. The edit below changes only the first
        // one, so just one overload of the pair differs afterwards.
        val overloads = "class J {\nvoid c(int a, int b) {}\nvoid c(String a, int b) {}\n}"
        // Builds graph.db under tmp and closes the db, so that a GraphStore can open the same file
        // directly.
        indexProject(tmp, mapOf("J.java" to overloads)).close()
        val planner = RefreshPlanner()
        GraphStore(tmp.resolve("graph.db")).use { store ->
            val before = planner.captureFileGraphSnapshots(store, listOf("J.java"))
            store.removeFileGraph("J.java")
            // replaceFirst rewrites only the first overload's second parameter, from int b) to
            // int... b).
            val changed = overloads.replaceFirst("int b)", "int... b)")
            StoreWriter(store, IndexConfig()).write(
                DefaultRenvoNiaIndexer().extractors.getValue(Lang.JAVA).extract(ScanFile("J.java", Path.of("J.java"), Lang.JAVA, 2L), changed),
            )

            // Only one overload changed, but the planner reports the name c, which both overloads
            // share, as propagated.
            assertEquals(setOf("c"), planner.buildStructuralPlan(store, listOf("J.java"), before).propagatedMethodNames)
        }
    }

    @Test
    fun `a refresh that fails leaves the db answering from the store as it was`(@TempDir tmp: Path) {
        // The index is copied into tmp so the test can delete it after the first index without
        // touching the checked-in resource.
        val scip = Files.copy(Path.of("src/test/resources/scip/ts-demo/index.scip"), tmp.resolve("index.scip"))
        indexMutableProject(tmp, files, IndexConfig(scipIndexPaths = listOf(scip))).use { db ->
            Files.delete(scip)
            writeProject(tmp.resolve("src"), mapOf("pom.xml" to "<project/>"))

            assertThrows<ScipIndexingException> { db.refresh(listOf(Path.of("pom.xml"))) }

            // The answer is the same as before the failed refresh.
            assertEquals(setOf("kotlin::B#<init>/0"), db.callees("kotlin::A#a/0"))
        }
    }

    @Test
    fun `out-of-scope paths and no paths change nothing while a build descriptor rebuilds fully`(@TempDir tmp: Path) {
        indexMutableProject(tmp, files).use { db ->
            val src = tmp.resolve("src")
            writeProject(src, mapOf("notes.txt" to "x", "pom.xml" to "<project/>", "F.kt" to "class F { fun f() {} }"))

            // A .txt path is out of scope, so nothing is refreshed, and F.kt stays unindexed even
            // though it is already on disk.
            assertEquals(RefreshResult(false, 0, "no in-scope source changes"), db.refresh(listOf(src.resolve("notes.txt"))))
            assertEquals(RefreshResult(false, 0, "no changed paths supplied"), db.refresh(emptyList()))
            assertNull(db.methodByFqn("kotlin::F#f/0"))

            // A build descriptor triggers a full rebuild, which picks up F.kt although F.kt was
            // never named, and reports 1 refreshed file for the one path given.
            val rebuilt = db.refresh(listOf(src.resolve("pom.xml")))

            assertEquals(RefreshResult(true, 1, "full rebuild triggered by build or dependency change"), rebuilt)
            assertNotNull(db.methodByFqn("kotlin::F#f/0"))
        }
    }

    @Test
    fun `refresh on a db opened read-only is refused`(@TempDir tmp: Path) {
        indexProject(tmp, files).use { db ->
            val error = assertThrows<IllegalStateException> { (db as MutableRenvoNiaDb).refresh(listOf(Path.of("A.kt"))) }
            assertEquals("refresh requires a mutable db opened by the indexer", error.message)
        }
    }
}
