/*
 * Checks how classes from jars inside a project become external symbols in the GraphStore.
 * writeJar compiles one Java source with the system compiler and packs the resulting class files
 * into a jar. The first test runs ExternalSymbolIndexer directly and inspects the external type,
 * method and field maps, including how a bad jar and an OFF run are handled. The second indexes a
 * Java project whose call into a jar's class resolves to the jar's method.
 */
package renvonia.index.external

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import renvonia.api.MatchKind
import renvonia.external.ExternalSymbolsConfig
import renvonia.external.ExternalSymbolsMode
import renvonia.indexProject
import renvonia.store.ExternalSymbolVisibility
import renvonia.store.GraphStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk
import kotlin.io.path.writeText

class ExternalSymbolIndexerTest {
    /**
     * JUnit gives each test a fresh temporary directory here, and writeJar also creates its javac
     * work folders inside it.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `types and members of the project's jars land in the external maps and an OFF run clears them`() {
        val project = dir.resolve("project")
        // Greeter covers each visibility case. It has a public constructor and a varargs method, a
        // package-private method that must be dropped, and a protected nested class with a public
        // field.
        writeJar(
            project.resolve("libs/acme.jar"), "com/acme/Greeter.java",
            """
            package com.acme;
            public class Greeter {
                public Greeter(String name) {}
                public String greet(String... names) { return ""; }
                void hidden() {}
                protected static class Inner { public int count; }
            }
            """,
        )
        // A jar under build/libs, which the assertions below expect to be left out of the scan.
        writeJar(project.resolve("build/libs/out.jar"), "com/other/Skipped.java", "package com.other; public class Skipped {}")
        // This file is not a zip, so reading it fails. The failure is reported in missingSources
        // and does not abort the run.
        project.resolve("libs/broken.jar").writeText("not a zip")

        GraphStore(dir.resolve("store.db")).use { store ->
            val result = ExternalSymbolIndexer(store).index(project, ExternalSymbolsConfig())

            // Type fqns take the form java:package:Outer.Inner, so the nested class is looked up
            // with a dot.
            val greeterId = store.externalTypeIdsForFqn("java:com.acme:Greeter").single()
            val inner = store.getExternalTypeCore(store.externalTypeIdsForFqn("java:com.acme:Greeter.Inner").single())!!
            assertEquals(ExternalSymbolVisibility.PROTECTED, inner.visibility)
            assertTrue(store.externalTypeIdsForFqn("java:com.other:Skipped").isEmpty())
            // greet(String... names) is a varargs method with one parameter slot, so it is stored
            // with 0 required params, 1 total and hasVarargs true.
            val greet = store.getExternalMethodCore(store.getPackedLong(store.extMethodIdsByNameId, store.internName("greet")).single())!!
            assertEquals(listOf(greeterId, 0, 1, true), listOf(greet.ownerTypeId, greet.requiredParams, greet.totalParams, greet.hasVarargs))
            // Constructors are stored under the name <init>, and the bucket key for arity 1 finds
            // Greeter(String name).
            val ctorIds = store.getPackedLong(store.extMethodIdsByNameIdArityBucket, store.arityBucketKey(store.internName("<init>"), 1))
            assertEquals(greeterId, store.getExternalMethodCore(ctorIds.single())!!.ownerTypeId)
            assertTrue(store.getPackedLong(store.extMethodIdsByNameId, store.internName("hidden")).isEmpty())
            assertEquals(1, store.getPackedLong(store.extFieldIdsByOwnerTypeId, inner.id).size)
            // Each missing source reads as the relative path, a colon, then the message, so
            // substringBefore keeps just the path.
            assertEquals(listOf("libs/broken.jar"), result.missingSources.map { it.substringBefore(':') })

            // Running again with OFF empties the external maps that the first run filled.
            ExternalSymbolIndexer(store).index(project, ExternalSymbolsConfig(ExternalSymbolsMode.OFF))
            assertTrue(store.externalTypeIdsForFqn("java:com.acme:Greeter").isEmpty())
        }
    }

    @Test
    fun `a Java call into a jar's class resolves to the jar's method`() {
        writeJar(
            dir.resolve("src/libs/acme.jar"), "com/acme/Greeter.java",
            "package com.acme; public class Greeter { public void greet(String n) {} }",
        )
        val source = """
            package app;
            import com.acme.Greeter;
            class Main {
                void run(Greeter g) { g.greet("a"); }
            }
            """
        // The jar lies under dir, the root given to indexProject, so the external stage finds it.
        indexProject(dir, mapOf("app/Main.java" to source)).use { db ->
            val run = db.methodByFqn("java:app:Main#run/1")!!
            val callees = db.calleesOf(run.id).map { it.callee.fqn to it.kind }
            // The callee's fqn keeps the jar's parameter type, and the call matches with exact
            // arity.
            assertEquals(listOf("java:com.acme:Greeter#greet(String)" to MatchKind.FULL_EXACT_ARITY), callees)
            // The counts are one external type, Greeter, and two methods: greet and the default
            // constructor that javac generates for a class without one.
            assertEquals(1L to 2L, db.resolutionDiagnostics().let { it.externalTypeCount to it.externalMethodCount })
        }
    }

    private fun writeJar(jar: Path, sourcePath: String, source: String) {
        // Each jar gets its own temporary directory under dir, holding a src and a classes folder.
        val work = Files.createTempDirectory(dir, "javac")
        val sourceFile = work.resolve("src").resolve(sourcePath).also { it.parent.createDirectories() }
        sourceFile.writeText(source.trimIndent())
        val classes = work.resolve("classes")
        // The compiler's run returns 0 on success. The -d option puts the class files under
        // classes, in their package folders.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), sourceFile.toString()))
        jar.parent.createDirectories()
        JarOutputStream(Files.newOutputStream(jar)).use { out ->
            classes.walk().filter { it.isRegularFile() }.forEach { file ->
                out.putNextEntry(ZipEntry(classes.relativize(file).toString().replace('\\', '/')))
                Files.copy(file, out)
                out.closeEntry()
            }
        }
    }
}
