/*
 * Runs the full indexer over the ts-demo sources with their SCIP index, twice: once configured by
 * a plain path and once by an input that declares UTF-16 positions. Each run checks that calls
 * resolve to compiler-matched edges, that library members get stubbed, and which meta figures the
 * store records. A final run with a missing index must throw and leave no store file behind.
 */
package renvonia.index.scip

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import renvonia.api.EdgeType
import renvonia.api.IndexConfig
import renvonia.api.MatchKind
import renvonia.api.ScipIndexInput
import renvonia.api.ScipUnspecifiedPositionEncoding
import renvonia.api.defaultRenvoNiaIndexer
import renvonia.store.GraphStore
import java.nio.file.Files
import java.nio.file.Path

class ScipEndToEndTest {
    @TempDir
    lateinit var tmp: Path
    private val demo = Path.of("src/test/resources/scip/ts-demo")
    private val index = demo.resolve("index.scip")
    /**
     * Fqn prefix of the library's Map type, used to name the stubbed members that run calls.
     */
    private val map = "npm:typescript@5.9.3:lib.lib.es2015.collection.d.ts.Map"

    @Test
    fun `a build with a SCIP index answers with compiler-resolved edges to internal and stubbed library methods`() {
        val utf16 = ScipIndexInput(index, unspecifiedPositionEncoding = ScipUnspecifiedPositionEncoding.UTF16)
        // Each config writes its own store file, so the two runs share no state.
        for ((name, config) in listOf(
            "paths" to IndexConfig(scipIndexPaths = listOf(index)),
            "inputs" to IndexConfig(scipIndexInputs = listOf(utf16)),
        )) {
            val storeFile = tmp.resolve("$name.db")
            defaultRenvoNiaIndexer().index(demo, storeFile, config).use { db ->
                val greet = db.methodByFqn("typescript:src/greeter:Greeter#greet/1")!!
                val run = db.methodByFqn("typescript:src/main:main#run/0")!!
                val compiler = Triple(run.fqn, MatchKind.FULL_COMPILER, EdgeType.EXACT)
                // greet has exactly one caller, run, and that edge is EXACT with the kind
                // FULL_COMPILER.
                assertEquals(listOf(compiler), db.callersOf(greet.id).map { Triple(it.caller.fqn, it.kind, it.edgeType) })
                // Only FULL_COMPILER callees are kept here, in the order calleesOf returns them.
                assertEquals(
                    listOf("$map#get_size(0)", "$map#set(2)", "typescript:src/greeter:Greeter#<init>/0", greet.fqn),
                    db.calleesOf(run.id).filter { it.kind == MatchKind.FULL_COMPILER }.map { it.callee.fqn },
                )
                // Map#set, the size property and its two accessors were stubbed.
                assertEquals(4, db.resolutionDiagnostics().externalCompilerStubbedCount)
            }
            GraphStore(storeFile).use { store ->
                // Only the default conservative reading of the unspecified position encoding degrades the run.
                assertEquals((name == "paths").toString(), store.meta["scip.degraded"])
                val figures = listOf("scip.manifestFilesCoveredCount", "scip.entriesWritten", "scip.join.internalDeclMatched")
                // These meta figures are the same for both configs.
                assertEquals(listOf("2", "13", "6"), figures.map { store.meta[it] })
            }
        }
        val failed = tmp.resolve("failed.db")
        assertThrows<ScipIndexingException> {
            defaultRenvoNiaIndexer().index(demo, failed, IndexConfig(scipIndexPaths = listOf(tmp.resolve("missing.scip"))))
        }
        assertFalse(Files.exists(failed))
    }
}
