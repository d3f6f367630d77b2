package renvonia.index.scip

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.api.ScipIndexInput
import renvonia.api.ScipUnspecifiedPositionEncoding
import renvonia.api.SourceFile
import renvonia.store.GraphStore
import renvonia.store.RawRef
import java.nio.file.Files
import java.nio.file.Path

class ScipIndexerTest {
    @TempDir
    lateinit var tmp: Path
    private val demo = Path.of("src/test/resources/scip/ts-demo")
    private val index = demo.resolve("index.scip")

    @Test
    fun `index resolves the cross-file call to its method and stubs the library method`() {
        GraphStore(tmp.resolve("graph.db")).use { store ->
            store.putSourceFile(SourceFile(10, "src/greeter.ts", Lang.TYPESCRIPT, 0, 5))
            store.putSourceFile(SourceFile(20, "src/main.ts", Lang.TYPESCRIPT, 0, 7))
            store.putMethod(decl(1, 10, 1, 2, "greet"))
            store.putMethod(decl(2, 20, 2, 16, "run"))
            call(store, 100, line0 = 4, col0 = 27, name = "greet", argCount = 1)
            val setCall = call(store, 101, line0 = 4, col0 = 9, name = "set", argCount = 2)

            val result = ScipIndexer(store).index(demo, listOf(index))

            // scip-typescript leaves position_encoding unset: the default conservative reading degrades.
            assertTrue(result.degradationReason!!.startsWith("2 SCIP document(s) have unspecified position_encoding"))
            assertEquals(2, result.manifestFilesCoveredCount)
            assertArrayEquals(longArrayOf(2), store.compilerCallerMethodIdsForTarget(1))
            val stubId = store.getCompilerResolution(20, setCall.calleeNameRange)!!.targetDeclId!!
            assertEquals("set", store.getExternalMethodCore(stubId)!!.name)
            assertEquals(ScipExternalMapStats(parsed = 2, noColocatedRef = 1, stubbedType = 1, stubbedMethod = 1), result.externalMapStats)
        }
    }

    @Test
    fun `no index disables the stage, a missing or malformed index fails it, an empty one degrades it`() {
        GraphStore(tmp.resolve("graph.db")).use { store ->
            val indexer = ScipIndexer(store)
            assertFalse(indexer.index(demo, emptyList()).enabled)
            assertThrows<ScipIndexingException> { indexer.index(demo, listOf(tmp.resolve("missing.scip"))) }
            val malformed = Files.write(tmp.resolve("bad.scip"), byteArrayOf(0x12, 0x05, 0x0a))
            assertTrue(assertThrows<ScipIndexingException> { indexer.index(demo, listOf(malformed)) }.cause is ScipParseException)
            val empty = indexer.index(demo, listOf(Files.write(tmp.resolve("empty.scip"), ByteArray(0))))
            assertTrue(empty.degraded && "zero documents" in empty.degradationReason!!)
        }
    }

    @Test
    fun `documentRoot places index paths under the graph root and may not climb out of it`() {
        GraphStore(tmp.resolve("graph.db")).use { store ->
            store.putSourceFile(SourceFile(10, "ts-demo/src/greeter.ts", Lang.TYPESCRIPT, 0, 5))
            store.putSourceFile(SourceFile(20, "ts-demo/src/main.ts", Lang.TYPESCRIPT, 0, 7))
            val input = ScipIndexInput(index, Path.of("ts-demo"), ScipUnspecifiedPositionEncoding.UTF16)

            val result = ScipIndexer(store).index(demo.parent, emptyList(), listOf(input))

            assertFalse(result.degraded, result.degradationReason)
            assertEquals(2, result.manifestFilesCoveredCount)
            assertThrows<ScipIndexingException> {
                ScipIndexer(store).index(demo, emptyList(), listOf(ScipIndexInput(index, Path.of(".."))))
            }
        }
    }

    private fun decl(id: Long, fileId: Long, line0: Int, col0: Int, name: String): MethodDecl {
        val nameRange = range(fileId, line0, col0, name)
        return MethodDecl(
            id, Lang.TYPESCRIPT, "typescript:src:$name#$name/0", name, null, "", "src", fileId,
            nameRange, nameRange, null, MethodSig(0, 0, false, emptyList()),
        )
    }

    /** A call from `run` in main.ts, stored as both ref and raw ref as the store writer does. */
    private fun call(store: GraphStore, id: Long, line0: Int, col0: Int, name: String, argCount: Int): Ref {
        val nameRange = range(20, line0, col0, name)
        val resolution = Resolution(MatchKind.UNRESOLVED, null, LongArray(0))
        val ref = Ref(id, Lang.TYPESCRIPT, RefKind.CALL, 2, 20, nameRange, name, nameRange, null, argCount, emptyList(), resolution)
        store.putRef(ref)
        store.putRawRef(RawRef(id, Lang.TYPESCRIPT, RefKind.CALL, 2, 20, nameRange, name, nameRange, null, argCount, emptyList()))
        return ref
    }

    private fun range(fileId: Long, line0: Int, col0: Int, name: String) =
        Range(Loc(fileId, line0, col0), Loc(fileId, line0, col0 + name.length))
}
