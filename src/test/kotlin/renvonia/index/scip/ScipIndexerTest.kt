/*
 * Drives ScipIndexer against a bare GraphStore to check how the SCIP stage reacts to its inputs.
 * No paths turn the stage off, and missing or unparsable files make it fail. An empty file only
 * degrades it. A documentRoot maps the index's relative paths onto stored source files but may not
 * climb out of the graph root.
 */
package renvonia.index.scip

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import renvonia.api.Lang
import renvonia.api.ScipIndexInput
import renvonia.api.ScipUnspecifiedPositionEncoding
import renvonia.api.SourceFile
import renvonia.store.GraphStore
import java.nio.file.Files
import java.nio.file.Path

class ScipIndexerTest {
    @TempDir
    lateinit var tmp: Path
    private val demo = Path.of("src/test/resources/scip/ts-demo")
    private val index = demo.resolve("index.scip")

    @Test
    fun `no index disables the stage, a missing or malformed index fails it, an empty one degrades it`() {
        GraphStore(tmp.resolve("graph.db")).use { store ->
            val indexer = ScipIndexer(store)
            assertFalse(indexer.index(demo, emptyList()).enabled)
            assertThrows<ScipIndexingException> { indexer.index(demo, listOf(tmp.resolve("missing.scip"))) }
            // A few bytes that do not parse. The thrown ScipIndexingException wraps the
            // ScipParseException as its cause.
            val malformed = Files.write(tmp.resolve("bad.scip"), byteArrayOf(0x12, 0x05, 0x0a))
            assertTrue(assertThrows<ScipIndexingException> { indexer.index(demo, listOf(malformed)) }.cause is ScipParseException)
            // A zero-byte file is not rejected. It yields no documents, so the result is degraded
            // instead of failing.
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

            // The root is demo's parent, so the documentRoot ts-demo turns src/greeter.ts into
            // ts-demo/src/greeter.ts, and both stored files count as covered.
            val result = ScipIndexer(store).index(demo.parent, emptyList(), listOf(input))

            assertFalse(result.degraded, result.degradationReason)
            assertEquals(2, result.manifestFilesCoveredCount)
            assertThrows<ScipIndexingException> {
                // A documentRoot of .. would place paths above the graph root, so the stage
                // refuses it.
                ScipIndexer(store).index(demo, emptyList(), listOf(ScipIndexInput(index, Path.of(".."))))
            }
        }
    }
}
