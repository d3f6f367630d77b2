/*
 * Indexes a project into a database in a new temporary directory and finds one method by location
 * or fqn. It then prints the method's callers, callees and unresolved calls, and finally an ASCII
 * graph for each GraphMode.
 */
package example

import renvonia.api.GraphMode
import renvonia.api.GraphRequest
import renvonia.api.MethodSelector
import renvonia.api.defaultRenvoNiaIndexer
import java.nio.file.Files
import java.nio.file.Path

/**
 * Indexes a project folder and prints the call graph around one method.
 * Arguments: <project folder> <method fqn or relPath:line>
 */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <project folder> <method fqn | relPath:line>" }
    val projectRoot = Path.of(args[0]).toAbsolutePath()
    val store = Files.createTempDirectory("renvonia-example").resolve("graph.db")
    defaultRenvoNiaIndexer().index(projectRoot, store).use { db ->
        val place = Regex("(.+):(\\d+)").matchEntire(args[1])?.takeIf { !args[1].contains('#') }
        // A whole argument ending in ":digits" with no '#' is read as a location, so "src/A.kt:12"
        // gives ByLocation("src/A.kt", 12); anything else is treated as an fqn.
        val focus = if (place != null) {
            MethodSelector.ByLocation(place.groupValues[1], place.groupValues[2].toInt())
        } else {
            MethodSelector.ByFqn(args[1])
        }
        // Either lookup may give null, and the elvis then ends the run with a message naming the
        // argument.
        val method = when (focus) {
            is MethodSelector.ByLocation -> db.methodAt(focus.relPath, focus.line1)
            is MethodSelector.ByFqn -> db.methodByFqn(focus.fqn)
        } ?: error("no method found for ${args[1]}")
        println("method: ${method.fqn}")
        db.callersOf(method.id).forEach { println("caller: ${it.caller.fqn} ${it.kind} ${it.edgeType} at ${it.refLocs}") }
        db.calleesOf(method.id).forEach { println("callee: ${it.callee.fqn} ${it.kind} ${it.edgeType} at ${it.refLocs}") }
        db.unresolvedCalleesOf(method.id).forEach { println("unresolved: ${it.calleeName} (${it.qualifierText}) at ${it.refLocs}") }
        for (mode in GraphMode.values()) {
            println("\n$mode")
            // The same selector is rendered once per mode, with depth 3 and shortPaths on.
            println(db.renderAscii(GraphRequest(focus = focus, mode = mode, depth = 3, shortPaths = true)))
        }
    }
}
