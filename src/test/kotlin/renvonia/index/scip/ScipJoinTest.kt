/*
 * Parses the checked-in ts-demo SCIP index and joins its occurrences with two hand-made graph
 * method declarations. The test checks which positions map to an internal method, which map to an
 * external library symbol, and the per-kind counts that the join reports.
 */
package renvonia.index.scip

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Range
import java.nio.file.Files
import java.nio.file.Path

/** The index under ts-demo was written by scip-typescript 0.4.0 over the two sources beside it. */
class ScipJoinTest {
    private val demo = Path.of("src/test/resources/scip/ts-demo")

    @Test
    fun `real scip-typescript index joins calls to graph methods and marks library symbols external`() {
        val index = ScipIndexParser.parse(Files.readAllBytes(demo.resolve("index.scip")))
        assertEquals(listOf("src/greeter.ts", "src/main.ts"), index.documents.map { it.relativePath })
        assertEquals(ScipTextEncoding.UTF8, index.textDocumentEncoding)

        val greet = decl(1, fileId = 10, line0 = 1, col0 = 2, name = "greet")
        val run = decl(2, fileId = 20, line0 = 2, col0 = 16, name = "run")
        val result = ScipJoiner.join(index, listOf(greet, run), mapOf(10L to "src/greeter.ts", 20L to "src/main.ts"))

        // main.ts line 5: counts.set(new Greeter().greet("x"), 1)
        assertEquals(ScipJoinCandidate.Internal(1), result.entries[ScipPositionKey("src/main.ts", 4, 27, 32)])
        assertEquals(
            ScipJoinCandidate.External("scip-typescript npm typescript 5.9.3 lib/`lib.es2015.collection.d.ts`/Map#set()."),
            result.entries[ScipPositionKey("src/main.ts", 4, 9, 12)],
        )
        // `new Map` carries four Map symbols at one position; the three `counts` occurrences are local-only.
        assertEquals(ScipJoinStats(internalDeclMatched = 3, internalDefNoGraphDecl = 8, external = 2, localOnly = 3, multiSymbol = 1), result.stats)
    }

    /**
     * Builds a zero-parameter TypeScript method whose name range and declaration range both span
     * just its name.
     */
    private fun decl(id: Long, fileId: Long, line0: Int, col0: Int, name: String): MethodDecl {
        val nameRange = Range(Loc(fileId, line0, col0), Loc(fileId, line0, col0 + name.length))
        return MethodDecl(
            id, Lang.TYPESCRIPT, "typescript:src:$name#$name/0", name, null, "", "src", fileId,
            nameRange, nameRange, null, MethodSig(0, 0, false, emptyList()),
        )
    }
}
