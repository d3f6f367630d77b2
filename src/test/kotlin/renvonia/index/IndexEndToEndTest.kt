/*
 * Indexes one fixed seven-file project in five languages into a fresh temp directory per test,
 * then calls the db's read methods and checks what they return. Line numbers that the db takes or
 * returns, in methodAt and refLocs, are 1-based over the trimIndent-ed texts, while Range fields
 * stay 0-based, which is why some assertions add 1. Each test opens its own db through index() and
 * closes it with use; the unreadable-file test then reopens the written store directly.
 */
package renvonia.index

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import renvonia.api.EdgeType
import renvonia.api.IndexConfig
import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.RefKind
import renvonia.api.RenvoNiaDb
import renvonia.api.TypeKind
import renvonia.indexProject
import renvonia.store.GraphStore
import renvonia.store.StoreProfile
import renvonia.util.Ids
import java.nio.file.Files
import java.nio.file.Path

/** Every read call of the db, on a small project of all five languages indexed through the library's entry point. */
class IndexEndToEndTest {
    /**
     * JUnit injects a new empty directory for each test.
     */
    @TempDir
    lateinit var tmp: Path

    /**
     * Paths are relative to tmp/src and give the module wherever no package or namespace is
     * declared: js/util.js yields javascript:js/util and ts/cart.ts yields typescript:ts/cart.
     */
    private val files = mapOf(
        "kt/geo/Shapes.kt" to """
            package geo

            open class Shape {
                open fun area(): Int = 0
                fun describe(): String = "shape"
            }

            class Square(val side: Int) : Shape() {
                override fun area(): Int = side * side
            }

            class Box {
                fun describe(): String = "box"
            }
        """,
        "kt/other/Square.kt" to """
            package other

            class Square(val n: Int) {
                fun area(): Int = n
            }
        """,
        "kt/app/Main.kt" to """
            package app

            import geo.Square

            class Main {
                fun run(s: Square) {
                    Square(2)
                    s.area()
                    s.describe()
                    helper(1)
                    helper("a", 2)
                    missing()
                    missing()
                }

                fun helper(x: Int) {}
                fun helper(x: String, y: Int) {}
                fun local() { val t: Square = Square(3); t.area() }
            }
        """,
        "java/shop/Svc.java" to """
            package shop;

            public class Svc {
                void go() {
                    Dep d = new Dep();
                    d.work();
                }
            }

            class Dep {
                void work() {}
            }
        """,
        "js/util.js" to """
            export function greet(name) { return name; }
            export function main() { greet('x'); }
        """,
        "ts/cart.ts" to """
            class Cart {
              add(item: string): void;
              add(item: string): void { this.total(1); }
              total(n: number): number { return n; }
            }
        """,
        "cs/Cart.cs" to """
            namespace Shop
            {
                public partial class Cart : Base
                {
                    public void Add() { Total(1); }
                }

                public partial class Cart
                {
                    private int Total(int n) { return n; }
                }

                public class Base { }
            }
        """,
    )

    private fun index(config: IndexConfig = IndexConfig()): RenvoNiaDb = indexProject(tmp, files, config)

    /**
     * Fails with the fqn in the message instead of returning null.
     */
    private fun RenvoNiaDb.method(fqn: String) = methodByFqn(fqn) ?: error("no method $fqn")

    @Test
    fun `index writes the store and gives every language's methods and types`() {
        index().use { db ->
            assertTrue(Files.size(tmp.resolve("graph.db")) > 0)
            assertEquals(
                setOf(Lang.KOTLIN, Lang.JAVA, Lang.JAVASCRIPT, Lang.TYPESCRIPT, Lang.CSHARP),
                db.allMethods().map { it.lang }.toSet(),
            )
            assertEquals(TypeKind.CLASS, db.typeByFqn("java:shop:Dep")?.kind)
        }
    }

    @Test
    fun `methods are found by line and by fqn, a body preferred, and all listed in id order`() {
        index().use { db ->
            assertEquals("kotlin:app:Main#helper/1", db.methodAt("kt/app/Main.kt", 16)?.fqn)
            assertEquals("java:shop:Svc#go/0", db.methodAt("java/shop/Svc.java", 5)?.fqn)
            assertNull(db.methodAt("kt/app/Main.kt", 2))

            val adds = db.methodsByFqn("typescript:ts/cart:Cart#add/1")
            assertEquals(listOf(null, 3), adds.map { it.bodyRange?.start?.line0?.plus(1) }.sortedBy { it ?: 0 })
            assertEquals(3, db.method("typescript:ts/cart:Cart#add/1").declRange.start.line0 + 1)
            // Total is declared in the second partial part and is still owned by the single Cart
            // type.
            assertEquals("csharp:Shop:Cart", db.method("csharp:Shop:Cart#Total/1").ownerTypeFqn)

            val ids = db.allMethods().map { it.id }.toList()
            // allMethods must come back already in ascending id order.
            assertEquals(ids.sorted(), ids)
            assertTrue(ids.containsAll(adds.map { it.id } + db.method("javascript:js/util:util#greet/1").id))
        }
    }

    @Test
    fun `callers and callees carry match kind, edge type and call sites`() {
        index().use { db ->
            val go = db.method("java:shop:Svc#go/0")
            // Dep declares no constructor, yet new Dep() resolves to an implicit <init>/0; each
            // call site is a file with a 1-based line.
            assertEquals(
                listOf(
                    "java:shop:Dep#<init>/0 FULL_EXACT_ARITY EXACT [(java/shop/Svc.java, 5)]",
                    "java:shop:Dep#work/0 FULL_EXACT_ARITY EXACT [(java/shop/Svc.java, 6)]",
                ),
                db.calleesOf(go.id).map { "${it.callee.fqn} ${it.kind} ${it.edgeType} ${it.refLocs}" },
            )
            // Top-level JavaScript functions are owned by util, the file stem, in module js/util.
            val greet = db.method("javascript:js/util:util#greet/1")
            assertEquals(
                listOf("javascript:js/util:util#main/0 FULL_EXACT_ARITY [(js/util.js, 2)]"),
                db.callersOf(greet.id).map { "${it.caller.fqn} ${it.kind} ${it.refLocs}" },
            )
        }
    }

    @Test
    fun `unresolved callees give name, qualifier, kind and every call site`() {
        index().use { db ->
            val unresolved = db.unresolvedCalleesOf(db.method("kotlin:app:Main#run/1").id).single()
            assertEquals("missing", unresolved.calleeName)
            assertNull(unresolved.qualifierText)
            assertEquals(RefKind.CALL, unresolved.kind)
            assertEquals(listOf("kt/app/Main.kt" to 12, "kt/app/Main.kt" to 13), unresolved.refLocs)
        }
    }

    @Test
    fun `refs are listed for one file and for the whole project`() {
        index().use { db ->
            val inFile = db.refsInFile("java/shop/Svc.java").toList()
            // Refs come in file order, the Dep construction before the work call, and the work
            // ref's resolution chose Dep#work/0.
            assertEquals(listOf("Dep" to RefKind.CTOR_CALL, "work" to RefKind.CALL), inFile.map { it.calleeName to it.kind })
            assertEquals(db.method("java:shop:Dep#work/0").id, inFile.last().resolution.chosenMethodId)
            val all = db.allRefs().toList()
            assertTrue(all.containsAll(inFile))
            assertTrue(all.any { it.calleeName == "Total" } && all.any { it.calleeName == "greet" })
        }
        // The refs are read before the call returns, so they can be walked after the db is closed.
        assertTrue(index().use { db -> db.allRefs() }.any { it.calleeName == "greet" })
    }

    @Test
    fun `a type comes with its supertypes and each partial part`() {
        index().use { db ->
            assertEquals(TypeKind.CLASS, db.typeByFqn("kotlin:geo:Square")?.kind)
            // Each part lists its own supertypes by simple name.
            assertEquals(listOf(listOf("Shape")), db.typePartsByFqn("kotlin:geo:Square").map { p -> p.supers.map { it.simpleName } })
            val cart = db.typeByFqn("csharp:Shop:Cart")!!
            val parts = db.typePartsByFqn("csharp:Shop:Cart")
            assertEquals(listOf(3 to listOf("Base"), 8 to emptyList()), parts.map { p -> p.nameRange.start.line0 + 1 to p.supers.map { it.simpleName } }.sortedBy { it.first })
            assertTrue(parts.all { it.isPartial && it.typeId == cart.id })
        }
    }

    @Test
    fun `diagnostics count what resolution did`() {
        index().use { db ->
            db.calleesOf(db.method("kotlin:app:Main#run/1").id)
            val diag = db.resolutionDiagnostics()
            assertTrue(diag.resolvedMethodCount > 0, "$diag")
            assertTrue(diag.resolvedCallsiteCount > 0, "$diag")
            assertTrue(diag.candidateCountBeforePrune > 0, "$diag")
            assertTrue(diag.receiverOwnerPruneHits > 0, "$diag")
            assertTrue(diag.storeReadCount > 0, "$diag")
        }
    }

    @Test
    fun `index config limits the scanned files`() {
        // Reduces each method fqn to lang:module, so kotlin:geo:Square#area/0 becomes kotlin:geo,
        // and returns the results sorted and distinct.
        fun langsOf(config: IndexConfig) = index(config).use { db -> db.allMethods().map { it.fqn.substringBefore('#').substringBeforeLast(':') }.toSortedSet().toList() }

        // includes admits only .java and .kt files, and excludes then drops kt/app and kt/other,
        // which leaves Svc.java and Shapes.kt.
        assertEquals(listOf("java:shop", "kotlin:geo"), langsOf(IndexConfig(includes = listOf("**/*.java", "**/*.kt"), excludes = listOf("kt/app/**", "kt/other/**"))))
        // With one file allowed, the file kept is cs/Cart.cs, which sorts first among the paths.
        assertEquals(listOf("csharp:Shop"), langsOf(IndexConfig(maxFiles = 1)))
        // ts/cart.ts is 128 bytes after trimIndent plus the final newline, which is over the 120
        // limit; only js/util.js and kt/other/Square.kt are small enough.
        assertEquals(listOf("javascript:js/util", "kotlin:other"), langsOf(IndexConfig(maxFileSizeBytes = 120)))
    }

    @Test
    fun `a file that cannot be read is recorded and the rest is indexed`() {
        Files.createDirectories(tmp.resolve("src/java"))
        // Bad.java holds bytes that cannot be read as source text, and indexing must still finish
        // and keep the other files' methods.
        Files.write(tmp.resolve("src/java/Bad.java"), byteArrayOf(0xC3.toByte(), 0x28))
        index().use { db -> assertNotNull(db.methodByFqn("java:shop:Dep#work/0")) }
        // The store is reopened read-only after the db is closed, and the failure is looked up by
        // the fileId derived from the language and the path relative to src.
        GraphStore(tmp.resolve("graph.db"), StoreProfile.ANALYSIS_READ_ONLY).use { store ->
            assertNotNull(store.parseFailuresByFileId[Ids.fileId(Lang.JAVA, "java/Bad.java")])
        }
    }

    @Test
    fun `resolution picks by receiver type, imports, arity and overrides`() {
        index().use { db ->
            val callees = db.calleesOf(db.method("kotlin:app:Main#run/1").id).map { "${it.callee.fqn} ${it.kind} ${it.refLocs.single().second}" }
            // Each callee here has one call site, so the list is sorted by that 1-based line;
            // missing resolves to nothing and is absent, and helper resolves with
            // FULL_QUALIFIER_HINT rather than FULL_EXACT_ARITY.
            assertEquals(
                listOf(
                    // import: geo.Square, not other.Square
                    "kotlin:geo:Square#<init>/1 FULL_EXACT_ARITY 7",
                    // override: the receiver's own area, not Shape's (nor other.Square's)
                    "kotlin:geo:Square#area/0 FULL_EXACT_ARITY 8",
                    // receiver type: the inherited Shape.describe, not Box.describe
                    "kotlin:geo:Shape#describe/0 FULL_EXACT_ARITY 9",
                    // arity: one overload each
                    "kotlin:app:Main#helper/1 FULL_QUALIFIER_HINT 10",
                    "kotlin:app:Main#helper/2 FULL_QUALIFIER_HINT 11",
                ),
                callees.sortedBy { it.substringAfterLast(' ').toInt() },
            )
            // receiver type of a typed local
            assertEquals(
                listOf("kotlin:geo:Square#<init>/1 FULL_EXACT_ARITY", "kotlin:geo:Square#area/0 FULL_EXACT_ARITY"),
                db.calleesOf(db.method("kotlin:app:Main#local/0").id).map { "${it.callee.fqn} ${it.kind}" },
            )
        }
    }
}
