package renvonia.index

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import renvonia.api.MutableRenvoNiaDb
import renvonia.api.RefreshResult
import renvonia.indexMutableProject
import renvonia.indexProject
import renvonia.writeProject
import java.nio.file.Files
import java.nio.file.Path

class RefreshTest {
    private val files = mapOf(
        "A.kt" to "class A { fun a() { B().c() } }",
        "B.kt" to "class B { fun b() {} }",
        "D.kt" to "class D { fun d() {} }",
    )

    private fun MutableRenvoNiaDb.callees(fqn: String) =
        calleesOf(methodByFqn(fqn)!!.id, false).map { it.callee.fqn }.toSet()

    @Test
    fun `an edited file is re-indexed and a caller in another file sees its new method`(@TempDir tmp: Path) {
        indexMutableProject(tmp, files).use { db ->
            assertEquals(setOf("kotlin::B#<init>/0"), db.callees("kotlin::A#a/0"))
            writeProject(tmp.resolve("src"), mapOf("B.kt" to "class B { fun b() { c() }\nfun c() {} }"))

            val result = db.refresh(listOf(Path.of("B.kt")))

            assertEquals(false to 1, result.rebuilt to result.refreshedFiles)
            assertEquals(setOf("kotlin::B#c/0"), db.callees("kotlin::B#b/0"))
            assertEquals(setOf("kotlin::B#<init>/0", "kotlin::B#c/0"), db.callees("kotlin::A#a/0"))
        }
    }

    @Test
    fun `a deleted file's methods are dropped and an added file's are indexed`(@TempDir tmp: Path) {
        indexMutableProject(tmp, files).use { db ->
            val src = tmp.resolve("src")
            Files.delete(src.resolve("D.kt"))
            writeProject(src, mapOf("E.kt" to "class E { fun e() { B().b() } }"))

            val result = db.refresh(listOf(src.resolve("D.kt"), src.resolve("E.kt")))

            assertEquals(false to 2, result.rebuilt to result.refreshedFiles)
            assertNull(db.methodByFqn("kotlin::D#d/0"))
            assertEquals(setOf("kotlin::B#<init>/0", "kotlin::B#b/0"), db.callees("kotlin::E#e/0"))
        }
    }

    @Test
    fun `out-of-scope paths and no paths change nothing while a build descriptor rebuilds fully`(@TempDir tmp: Path) {
        indexMutableProject(tmp, files).use { db ->
            val src = tmp.resolve("src")
            writeProject(src, mapOf("notes.txt" to "x", "pom.xml" to "<project/>", "F.kt" to "class F { fun f() {} }"))

            assertEquals(RefreshResult(false, 0, "no in-scope source changes"), db.refresh(listOf(src.resolve("notes.txt"))))
            assertEquals(RefreshResult(false, 0, "no changed paths supplied"), db.refresh(emptyList()))
            assertNull(db.methodByFqn("kotlin::F#f/0"))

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
