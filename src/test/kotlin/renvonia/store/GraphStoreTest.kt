/*
 * Exercises GraphStore and ResolutionCacheStore on small fixtures. A Kotlin file, type, method and
 * unresolved call ref are written, committed and read back from a read-only reopen. StoreWriter
 * settles a method id collision by storing the method under a new id. Removing one file of a C#
 * partial class must keep the type, and a failed cache slice replace must leave the previous slice
 * in place.
 */
package renvonia.store

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import renvonia.api.IndexConfig
import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.api.SourceFile
import renvonia.api.TypeKind
import renvonia.api.TypeSymbol
import renvonia.index.DefaultRenvoNiaIndexer
import renvonia.index.ScanFile
import renvonia.index.StoreWriter
import renvonia.indexProject
import renvonia.store.codec.MethodRangeListCodec
import renvonia.util.Ids
import java.nio.file.Path
import java.sql.SQLException

class GraphStoreTest {
    private val file = SourceFile(Ids.fileId(Lang.KOTLIN, "src/A.kt"), "src/A.kt", Lang.KOTLIN, 42L, 10)
    /**
     * Every range lies in the one fixture file, from column 0 of startLine to column 1 of endLine.
     */
    private fun range(startLine: Int, endLine: Int) = Range(Loc(file.id, startLine, 0), Loc(file.id, endLine, 1))
    private val type = TypeSymbol(Ids.typeSymbolId("kotlin:app:p.A"), Lang.KOTLIN, "kotlin:app:p.A", "A", "app", TypeKind.CLASS)
    private val method = MethodDecl(
        id = Ids.methodId("kotlin:app:p.A#run/1", file.id, range(2, 2)),
        lang = Lang.KOTLIN, fqn = "kotlin:app:p.A#run/1", name = "run",
        ownerTypeId = type.id, ownerTypeFqn = type.fqn, module = "app", fileId = file.id,
        declRange = range(1, 4), nameRange = range(1, 1), bodyRange = range(1, 4),
        sig = MethodSig(totalParams = 1, requiredParams = 1, hasVarargs = false, paramNames = listOf(null)),
    )
    /**
     * A call to println, left UNRESOLVED with no target and no candidates.
     */
    private val ref = Ref(
        id = Ids.refId(file.id, range(2, 2), "CALL"), lang = Lang.KOTLIN, kind = RefKind.CALL,
        callerMethodId = method.id, fileId = file.id, exprRange = range(2, 2), calleeName = "println",
        calleeNameRange = range(2, 2), qualifierText = null, argCount = 1, namedArgNames = emptyList(),
        resolution = Resolution(MatchKind.UNRESOLVED, null, longArrayOf()),
    )

    @Test
    fun `entities written and committed are read back from a read-only reopen`(@TempDir dir: Path) {
        val storeFile = dir.resolve("graph.sqlite")
        GraphStore(storeFile).use { store ->
            store.putSourceFile(file)
            store.putTypeSymbol(type)
            store.putTypeCore(type.toTypeCore())
            store.putMethod(method)
            store.putMethodCore(method.toMethodCore())
            store.putMethodSig(method.toMethodSigRecord())
            store.putRef(ref)
            store.putRawRef(ref.toRawRef())
            // The rows are committed before close, so the read-only reopen below can see them.
            store.commit()
        }

        // The read-only profile answers from what the first store committed, and each read equals
        // the fixture written.
        GraphStore(storeFile, StoreProfile.ANALYSIS_READ_ONLY).use { store ->
            assertEquals(listOf(method), store.hotMethodsByFqn(method.fqn))
            assertEquals(method, store.hotMethodAt("src/A.kt", 3))
            assertEquals(type, store.hotTypeByFqn(type.fqn))
            assertEquals(listOf(ref), store.hotRefsInFile("src/A.kt"))
            assertEquals(listOf(ref), store.hotRefsByCallerMethodId(method.id))
        }
    }

    @Test
    fun `a method whose id collides is stored under another id and its refs and range follow it`(@TempDir dir: Path) {
        val fx = DefaultRenvoNiaIndexer().extractors.getValue(Lang.JAVA)
            .extract(ScanFile("A.java", Path.of("A.java"), Lang.JAVA, 1L), "class A {\n void a() { b(); }\n void b() {} }")
        // a's fqn and id come straight from the extractor, before the store has seen them.
        val a = fx.methods.single { it.name == "a" }
        GraphStore(dir.resolve("graph.sqlite")).use { store ->
            // Another method's payload already holds a's id.
            store.putMethod(method.copy(id = a.id))
            // The writer finds a's id already taken and stores a under another id.
            StoreWriter(store, IndexConfig()).write(fx)

            val stored = store.hotMethodsByFqn(a.fqn).single()
            // The stored id differs from the extracted one, and both the ref to b and the file's
            // method range list use the new id.
            assertNotEquals(a.id, stored.id)
            assertEquals(listOf("b"), store.hotRefsByCallerMethodId(stored.id).map { it.calleeName })
            assertTrue(stored.id in MethodRangeListCodec.decode(store.methodRangesByFileId[fx.sourceFile.id]!!).map { it.methodId })
        }
    }

    @Test
    fun `removing one file of a partial type keeps the type's build scope`(@TempDir dir: Path) {
        // The C# partial class P is split over two files. indexProject writes graph.db under dir,
        // and closing it lets GraphStore open that file.
        indexProject(dir, mapOf("A.cs" to "partial class P { void a() {} }", "B.cs" to "partial class P { void b() {} }")).close()
        GraphStore(dir.resolve("graph.db")).use { store ->
            val typeId = store.typeIdByFqn["csharp::P"]!!
            assertNotNull(store.typeScopeIdByTypeId[typeId])

            // Only B.cs's graph is removed. A.cs still declares P, so its type symbol and scope
            // entry remain.
            store.removeFileGraph("B.cs")

            assertNotNull(store.getTypeSymbol(typeId))
            assertNotNull(store.typeScopeIdByTypeId[typeId])
        }
    }

    @Test
    fun `a cache slice whose insert fails is rolled back to the caller's old slice`(@TempDir dir: Path) {
        // The cache lives in its own file, separate from any graph store.
        ResolutionCacheStore(dir.resolve("cache.sqlite")).use { cache ->
            cache.replaceCallerSlice(method.id, "e1", "v1", "h1", listOf(ref), emptyList(), emptyList())
            // The same ref twice breaks the ref-id key after the old slice was deleted.
            assertThrows<SQLException> {
                cache.replaceCallerSlice(method.id, "e2", "v1", "h2", listOf(ref, ref), emptyList(), emptyList())
            }
            cache.evictCallers(listOf(42L))

            // h1 is the hash the first replace stored, so the failed second replace left the old
            // slice in place.
            assertEquals("h1", cache.getCallerStatus(method.id, false)?.refSignatureHash)
        }
    }
}
