/*
 * Renders a call graph around one focus method as an indented text tree. render resolves the
 * focus, writes the root line, then either walks callees or callers recursively depth-first, or
 * lists inherited parent methods, each followed by its own callee subtree. At each level, entries
 * come from GraphQueries results, are filtered by the request's ambiguity options, sorted by
 * earliest reference line and capped per node. They are then drawn with box connectors whose
 * prefix grows one column group per level. Two lookup caches live on the instance and are never
 * cleared, so they carry over between render calls.
 */
package renvonia.query

import renvonia.api.CallEdgeView
import renvonia.api.EdgeType
import renvonia.api.GraphMode
import renvonia.api.GraphRequest
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSelector
import renvonia.api.Ref
import renvonia.api.SourceFile
import renvonia.api.UnresolvedCallView
import renvonia.store.GraphStore

/**
 * ASCII tree renderer for graph queries.
 * Produces human-readable tree output like:
 *
 * Sample.process(...)  [def /path/to/Sample.java:10]
 * ├── Sample.validate(...)  [ref /path/to/Sample.java:12] [def :40]
 * ├── client.send  [ref /path/to/Sample.java:15,18] [def unresolved]
 * └── helper.run  [ref /path/to/Sample.java:20] [ambiguous: 2 candidates]
 */
class AsciiRenderer(
    private val store: GraphStore,
    private val methodLocator: MethodLocator,
    private val graphQueries: GraphQueries,
    private val superCallees: SuperCallees
) {

    /**
     * Lazily filled by refsForCaller so each caller's refs are fetched once, even though the
     * dynamic-dispatch checks and the ambiguous-qualifier lookup all need them.
     */
    private val refsByCallerMethodId = mutableMapOf<Long, List<Ref>>()
    /**
     * getOrPut treats a stored null as absent, so a file id with no source file is queried again
     * on every lookup.
     */
    private val sourceFileById = mutableMapOf<Long, SourceFile?>()

    fun render(request: GraphRequest): String {
        // An unresolvable focus yields only this marker, with no root line.
        val focus = resolveFocus(request.focus) ?: return "<not found>"
        val sb = StringBuilder()

        appendRoot(sb, focus, request)

        when (request.mode) {
            GraphMode.CALLEES -> {
                // Seeding with the focus id means a cycle back to the focus prints its line but
                // never expands it again.
                val visited = mutableSetOf(focus.id)
                renderCallees(sb, focus, request, visited, "", depth = 1)
            }
            GraphMode.CALLERS -> {
                val visited = mutableSetOf(focus.id)
                renderCallers(sb, focus, request, visited, "", depth = 1)
            }
            // Super mode draws parents directly under the root and bounds their subtrees by
            // parentCalleeDepth instead of request.depth.
            GraphMode.SUPER_CALLEES -> renderSuperCallees(sb, focus, request)
        }

        return sb.toString()
    }

    private fun appendRoot(sb: StringBuilder, method: MethodDecl, request: GraphRequest) {
        val file = store.getSourceFile(method.fileId)
        val path = formatPath(file?.relPath, request.shortPaths)
        // line0 is zero-based, so line0 9 prints as ":10".
        sb.append("${method.fqn}  [def $path:${method.nameRange.start.line0 + 1}]\n")
    }

    private fun renderCallees(
        sb: StringBuilder,
        method: MethodDecl,
        request: GraphRequest,
        visited: MutableSet<Long>,
        prefix: String,
        depth: Int
    ) {
        // The focus's direct children are depth 1, so request.depth 2 prints children and
        // grandchildren, and request.depth 0 prints nothing below the root.
        if (depth > request.depth) return

        val entries = buildCalleeEntries(method, request)
        renderEntries(sb, entries, prefix, request, visited, depth, isCallerMode = false)
    }

    private fun buildCalleeEntries(method: MethodDecl, request: GraphRequest): List<TreeEntry> {
        val resolved = graphQueries.calleesOf(method.id, request.preferInferred)
            .filter { request.includeAmbiguous || it.kind != MatchKind.AMBIGUOUS || it.edgeType == EdgeType.INFERRED }
        val unresolved = graphQueries.unresolvedCalleesOf(method.id)

        val entries = ArrayList<TreeEntry>()

        // Resolved single-candidate edges
        resolved.filter { it.kind != MatchKind.AMBIGUOUS || it.edgeType == EdgeType.INFERRED }.forEach {
            // Ambiguous edges of inferred type land here too and print as ordinary resolved lines.
            entries.add(TreeEntry.Resolved(it, it.refLocs.take(request.maxRefLocationsPerEdge)))
        }

        // Ambiguous edges: group into single entry per call site
        val ambiguousGroups = resolved
            .filter { it.kind == MatchKind.AMBIGUOUS && it.edgeType == EdgeType.EXACT }
            .groupBy { it.refLocs }

        if (ambiguousGroups.isNotEmpty()) {
            val ambiguousRefs = refsForCaller(method.id)
                .asSequence()
                .filter { it.resolution.kind == MatchKind.AMBIGUOUS }
                .toList()

            ambiguousGroups.forEach { (refLocs, edges) ->
                val name = edges.first().callee.name
                // Only the first location's line and the callee name are matched, and the file is
                // not compared, so the first matching ambiguous ref supplies the qualifier, which
                // may be null.
                val firstLocLine = refLocs.firstOrNull()
                val qualifierText = if (firstLocLine != null) {
                    ambiguousRefs.firstOrNull { ref ->
                        ref.calleeName == name && ref.calleeNameRange.start.line0 + 1 == firstLocLine.second
                    }?.qualifierText
                } else null
                entries.add(TreeEntry.AmbiguousGroup(name, edges, refLocs.take(request.maxRefLocationsPerEdge), qualifierText))
            }
        }

        // Unresolved calls
        unresolved.forEach { entries.add(TreeEntry.Unresolved(it, it.refLocs.take(request.maxRefLocationsPerEdge))) }

        entries.sortBy { it.sortLine }
        // The cap is applied after sorting, so the earliest call sites are the ones kept.
        return entries.take(request.maxEdgesPerNode)
    }

    private fun renderCallers(
        sb: StringBuilder,
        method: MethodDecl,
        request: GraphRequest,
        visited: MutableSet<Long>,
        prefix: String,
        depth: Int
    ) {
        if (depth > request.depth) return

        // Callers mode has no unresolved entries and no ambiguous grouping, so any ambiguous edges
        // that pass the filter print as plain lines.
        val edges = graphQueries.callersOf(method.id, request.preferInferred)
            .filter { request.includeAmbiguous || it.kind != MatchKind.AMBIGUOUS || it.edgeType == EdgeType.INFERRED }
        val entries = edges
            .map { TreeEntry.Resolved(it, it.refLocs.take(request.maxRefLocationsPerEdge)) }
            .sortedBy { it.sortLine }
            .take(request.maxEdgesPerNode)

        renderEntries(sb, entries, prefix, request, visited, depth, isCallerMode = true)
    }

    private fun renderSuperCallees(sb: StringBuilder, focus: MethodDecl, request: GraphRequest) {
        // Each parent gets a fresh visited set below, so a callee shared by several parents is
        // expanded under each of them.
        val parents = superCallees.parentMethods(focus, request.parentInheritanceLevel)

        for ((i, parent) in parents.withIndex()) {
            val isLast = i == parents.size - 1
            val connector = if (isLast) "└── " else "├── "
            // Parents sit directly under the root, so their child prefix starts with no outer
            // indentation.
            val childPrefix = if (isLast) "    " else "│   "

            val file = store.getSourceFile(parent.fileId)
            val path = formatPath(file?.relPath, request.shortPaths)

            sb.append("${connector}${parent.fqn}  [def $path:${parent.nameRange.start.line0 + 1}]\n")

            val visited = mutableSetOf(parent.id)
            // renderCallees compares depth against request.depth, so copying parentCalleeDepth
            // into it bounds this parent's subtree.
            val parentRequest = request.copy(depth = request.parentCalleeDepth)
            renderCallees(sb, parent, parentRequest, visited, childPrefix, depth = 1)
        }
    }

    private fun renderEntries(
        sb: StringBuilder,
        entries: List<TreeEntry>,
        prefix: String,
        request: GraphRequest,
        visited: MutableSet<Long>,
        depth: Int,
        isCallerMode: Boolean
    ) {
        for ((i, entry) in entries.withIndex()) {
            val isLast = i == entries.size - 1
            val connector = if (isLast) "└── " else "├── "
            // The vertical bar continues the line for siblings still below, and after the last
            // sibling the column is blank.
            val childPrefix = prefix + (if (isLast) "    " else "│   ")

            when (entry) {
                is TreeEntry.Resolved -> {
                    val target = if (isCallerMode) entry.edge.caller else entry.edge.callee
                    val targetFile = store.getSourceFile(target.fileId)
                    val refLabel = refTag(entry.refLocs, request.shortPaths)
                    val refFiles = entry.refLocs.map { it.first }.toSet()
                    // Passing the reference files makes a definition in the same file as any
                    // reference print as just ":line".
                    val defLabel = defTag(targetFile?.relPath, target.nameRange.start.line0 + 1, refFiles, request.shortPaths)
                    val dynamicSuffix = if (isDynamicResolvedEdge(entry.edge)) " [dynamic dispatch]" else ""

                    sb.append("$prefix$connector${target.fqn}  $refLabel $defLabel$dynamicSuffix\n")

                    // add returns false for an already seen method, which prints the line without
                    // expanding it. This stops cycles, and a method reached by two paths expands
                    // only at its first depth-first occurrence.
                    if (visited.add(target.id)) {
                        if (isCallerMode) {
                            renderCallers(sb, target, request, visited, childPrefix, depth + 1)
                        } else {
                            renderCallees(sb, target, request, visited, childPrefix, depth + 1)
                        }
                    }
                }

                is TreeEntry.Unresolved -> {
                    val u = entry.view
                    val qualifier = if (!u.qualifierText.isNullOrBlank()) "${u.qualifierText}." else ""
                    val refLabel = refTag(entry.refLocs, request.shortPaths)
                    // The dynamic-dispatch tag replaces the unresolved tag rather than adding to
                    // it.
                    val tag = if (isDynamicUnresolvedCall(u)) "[dynamic dispatch]" else "[def unresolved]"
                    sb.append("$prefix$connector$qualifier${u.calleeName}  $refLabel $tag\n")
                }

                is TreeEntry.AmbiguousGroup -> {
                    val refLabel = refTag(entry.refLocs, request.shortPaths)
                    val qual = if (!entry.qualifier.isNullOrBlank()) "${entry.qualifier}." else ""
                    sb.append("$prefix$connector$qual${entry.name}  $refLabel [ambiguous: ${entry.candidates.size} candidates]\n")
                    // Candidates are listed as leaf children and are never expanded further.
                    renderAmbiguousCandidates(sb, entry.candidates, childPrefix, request.shortPaths)
                }
            }
        }
    }

    private fun renderAmbiguousCandidates(
        sb: StringBuilder,
        candidates: List<CallEdgeView>,
        prefix: String,
        shortPaths: Boolean
    ) {
        val sorted = candidates.sortedBy { it.callee.fqn }

        // Up to five candidates, sorted by fqn, are all shown.
        if (sorted.size <= MAX_AMBIGUOUS_SHOWN) {
            sorted.forEachIndexed { ci, edge ->
                val isLast = ci == sorted.size - 1
                val conn = if (isLast) "└── " else "├── "
                val file = store.getSourceFile(edge.callee.fileId)
                val defLabel = defTag(file?.relPath, edge.callee.nameRange.start.line0 + 1, null, shortPaths)
                sb.append("$prefix$conn${edge.callee.fqn}  $defLabel\n")
            }
        } else {
            // Show the first few, a summary line, then the last candidate
            sorted.take(MAX_AMBIGUOUS_SHOWN - 1).forEach { edge ->
                val file = store.getSourceFile(edge.callee.fileId)
                val defLabel = defTag(file?.relPath, edge.callee.nameRange.start.line0 + 1, null, shortPaths)
                sb.append("$prefix├── ${edge.callee.fqn}  $defLabel\n")
            }
            sb.append("$prefix├── ... (${sorted.size - MAX_AMBIGUOUS_SHOWN} more)\n")
            val last = sorted.last()
            val file = store.getSourceFile(last.callee.fileId)
            val defLabel = defTag(file?.relPath, last.callee.nameRange.start.line0 + 1, null, shortPaths)
            sb.append("$prefix└── ${last.callee.fqn}  $defLabel\n")
        }
    }

    private fun formatPath(path: String?, shortPaths: Boolean): String {
        if (path == null) return "?"
        // "a/b/C.java" becomes "C.java", and a path without '/' is returned whole.
        return if (shortPaths) path.substringAfterLast('/') else path
    }

    private fun refTag(locs: List<Pair<String, Int>>, shortPaths: Boolean): String {
        if (locs.isEmpty()) return "[ref ?]"
        // groupBy keeps first-seen file order and the given line order, so [(A,15),(A,18),(B,3)]
        // gives "[ref A:15,18] [ref B:3]".
        val byFile = locs.groupBy({ it.first }, { it.second })
        return byFile.entries.joinToString(" ") { (file, lines) ->
            "[ref ${formatPath(file, shortPaths)}:${lines.joinToString(",")}]"
        }
    }

    /**
     * Format [def] tag. When the definition is in the same file where the ref was found,
     * show just ":line" (no filename needed). Otherwise show "file:line".
     */
    private fun defTag(defFile: String?, defLine: Int, refFiles: Set<String>?, shortPaths: Boolean): String {
        // Without a known file, only the line is shown and the shortPaths setting has no effect.
        if (defFile == null) return "[def ?:$defLine]"
        // Both the definition path and the reference files are unshortened relPaths here, so the
        // membership test compares like with like.
        if (refFiles != null && defFile in refFiles) return "[def :$defLine]"
        return "[def ${formatPath(defFile, shortPaths)}:$defLine]"
    }

    private fun isDynamicResolvedEdge(edge: CallEdgeView): Boolean {
        // An edge with no locations cannot match any ref, so it returns early without loading the
        // caller's refs.
        if (edge.refLocs.isEmpty()) return false
        val allowed = edge.refLocs.toSet()
        // The edge counts as dynamic when some ref from the same caller chose this callee at one
        // of the edge's own locations and carries a dynamic marker.
        return refsForCaller(edge.caller.id).any { ref ->
            ref.resolution.chosenMethodId == edge.callee.id &&
                refLoc(ref) in allowed &&
                isDynamicDispatchRef(ref)
        }
    }

    private fun isDynamicUnresolvedCall(view: UnresolvedCallView): Boolean {
        // A '[' in the qualifier or name is treated as dynamic straight away, with no ref lookup.
        val qualifierHasTypeArgs = view.qualifierText?.contains('[') == true
        val nameHasTypeArgs = view.calleeName.contains('[')
        if (qualifierHasTypeArgs || nameHasTypeArgs) return true

        val allowed = view.refLocs.toSet()
        // A matching ref must itself be unresolved, carry the same callee name, sit at one of the
        // view's locations and be marked dynamic.
        return refsForCaller(view.callerMethodId).any { ref ->
            ref.resolution.kind == MatchKind.UNRESOLVED &&
                ref.calleeName == view.calleeName &&
                refLoc(ref) in allowed &&
                isDynamicDispatchRef(ref)
        }
    }

    private fun refsForCaller(callerMethodId: Long): List<Ref> =
        refsByCallerMethodId.getOrPut(callerMethodId) {
            graphQueries.resolvedRefsForCaller(callerMethodId)
        }

    private fun refLoc(ref: Ref): Pair<String, Int>? {
        // A ref whose file is missing gets a null location, which never equals any entry of the
        // non-null location sets it is tested against.
        val file = sourceFileById.getOrPut(ref.fileId) { store.getSourceFile(ref.fileId) } ?: return null
        return file.relPath to (ref.calleeNameRange.start.line0 + 1)
    }

    /**
     * The hint flag or a '[' in either the qualifier or the callee name is enough.
     */
    private fun isDynamicDispatchRef(ref: Ref): Boolean =
        ref.hint?.isDynamicDispatch == true ||
            ref.qualifierText?.contains('[') == true ||
            ref.calleeName.contains('[')

    private fun resolveFocus(selector: MethodSelector): MethodDecl? = when (selector) {
        is MethodSelector.ByFqn -> store.getPackedLong(store.methodIdsByFqn, selector.fqn)
            .asSequence()
            .mapNotNull { store.getMethod(it) }
            .maxByOrNull { if (it.bodyRange != null) 1 else 0 }

        is MethodSelector.ByLocation -> methodLocator.methodAt(selector.relPath, selector.line1)
    }

    /** Represents a single entry in the tree output. */
    private sealed class TreeEntry(val refLocs: List<Pair<String, Int>>) {
        /**
         * The smallest reference line, or 0 when there are no locations.
         */
        val sortLine: Int get() = refLocs.minOfOrNull { it.second } ?: 0

        class Resolved(val edge: CallEdgeView, refLocs: List<Pair<String, Int>>) : TreeEntry(refLocs)
        class Unresolved(val view: UnresolvedCallView, refLocs: List<Pair<String, Int>>) : TreeEntry(refLocs)
        class AmbiguousGroup(
            val name: String,
            val candidates: List<CallEdgeView>,
            refLocs: List<Pair<String, Int>>,
            val qualifier: String? = null
        ) : TreeEntry(refLocs)
    }

    companion object {
        /**
         * The total number of candidate lines shown per ambiguous group, including the last
         * candidate shown after the summary line.
         */
        private const val MAX_AMBIGUOUS_SHOWN = 5
    }
}
