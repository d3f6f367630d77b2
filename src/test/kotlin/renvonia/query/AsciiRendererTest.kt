/*
 * Indexes one Kotlin file that holds a call cycle, an ambiguous receiver call, an unresolved call
 * and an override. It then compares renderAscii output for callee, caller and super-callee trees,
 * for the limits that cut a tree short, and for focuses that find nothing.
 */
package renvonia.query

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import renvonia.api.GraphMode
import renvonia.api.GraphRequest
import renvonia.api.MethodSelector
import renvonia.api.RenvoNiaDb
import renvonia.indexProject
import java.nio.file.Path

class AsciiRendererTest {
    private fun index(tmp: Path): RenvoNiaDb = indexProject(
        tmp,
        mapOf(
            "app/Chain.kt" to """
                package app
                open class Base {
                    open fun run(x: Int): Int = helper(x)
                    fun helper(x: Int): Int = x
                }
                class P { fun go() {} }
                class Q { fun go() {} }
                class Chain : Base() {
                    fun a(o: Any) { b(); o.go(); missing.call()
                        b() }
                    fun b() { c() }
                    fun c() { a(this) }
                    fun d() { c() }
                    override fun run(x: Int): Int = x + 1
                }
            """,
        ),
    )

    /**
     * Shorthand for a request focused on a method by fqn, with depth 1 unless given.
     */
    private fun byFqn(fqn: String, mode: GraphMode, depth: Int = 1) = GraphRequest(MethodSelector.ByFqn(fqn), mode, depth = depth)

    @Test
    fun `callees tree tags refs, defs, ambiguous candidates and unresolved calls and stops at the cycle`(@TempDir tmp: Path) {
        val text = index(tmp).use { it.renderAscii(byFqn("kotlin:app:Chain#a/1", GraphMode.CALLEES, depth = 5)) }
        assertEquals(
            """
            kotlin:app:Chain#a/1  [def app/Chain.kt:9]
            ├── kotlin:app:Chain#b/0  [ref app/Chain.kt:9,10] [def :11]
            │   └── kotlin:app:Chain#c/0  [ref app/Chain.kt:11] [def :12]
            │       └── kotlin:app:Chain#a/1  [ref app/Chain.kt:12] [def :9]
            ├── o.go  [ref app/Chain.kt:9] [ambiguous: 2 candidates]
            │   ├── kotlin:app:P#go/0  [def app/Chain.kt:6]
            │   └── kotlin:app:Q#go/0  [def app/Chain.kt:7]
            └── missing.call  [ref app/Chain.kt:9] [def unresolved]
            """.trimIndent() + "\n",
            text,
        )
    }

    @Test
    fun `callers tree of a method called from two places, focus by location`(@TempDir tmp: Path) {
        val request = GraphRequest(MethodSelector.ByLocation("app/Chain.kt", 12), GraphMode.CALLERS, depth = 2, shortPaths = true)
        assertEquals(
            """
            kotlin:app:Chain#c/0  [def Chain.kt:12]
            ├── kotlin:app:Chain#b/0  [ref Chain.kt:11] [def :11]
            │   └── kotlin:app:Chain#a/1  [ref Chain.kt:9,10] [def :9]
            └── kotlin:app:Chain#d/0  [ref Chain.kt:13] [def :13]
            """.trimIndent() + "\n",
            index(tmp).use { it.renderAscii(request) },
        )
    }

    @Test
    fun `super callees show the overridden parent method with its own callees`(@TempDir tmp: Path) {
        // The override adds 1 without making any calls, so the tree holds only the Base method it
        // overrides and that method's callee, helper.
        assertEquals(
            """
            kotlin:app:Chain#run/1  [def app/Chain.kt:14]
            └── kotlin:app:Base#run/1  [def app/Chain.kt:3]
                └── kotlin:app:Base#helper/1  [ref app/Chain.kt:3] [def :4]
            """.trimIndent() + "\n",
            index(tmp).use { it.renderAscii(byFqn("kotlin:app:Chain#run/1", GraphMode.SUPER_CALLEES)) },
        )
    }

    @Test
    fun `depth, maxEdgesPerNode and maxRefLocationsPerEdge cut the tree`(@TempDir tmp: Path) {
        val request = byFqn("kotlin:app:Chain#a/1", GraphMode.CALLEES, depth = 1)
            .copy(maxEdgesPerNode = 1, maxRefLocationsPerEdge = 1)
        assertEquals(
            """
            kotlin:app:Chain#a/1  [def app/Chain.kt:9]
            └── kotlin:app:Chain#b/0  [ref app/Chain.kt:9] [def :11]
            """.trimIndent() + "\n",
            index(tmp).use { it.renderAscii(request) },
        )
    }

    @Test
    fun `an unknown focus answers not found`(@TempDir tmp: Path) {
        index(tmp).use { db ->
            assertEquals("<not found>", db.renderAscii(byFqn("kotlin:app:Chain#nope/0", GraphMode.CALLEES)))
            assertEquals("<not found>", db.renderAscii(GraphRequest(MethodSelector.ByLocation("app/Chain.kt", 99), GraphMode.CALLERS)))
        }
    }
}
