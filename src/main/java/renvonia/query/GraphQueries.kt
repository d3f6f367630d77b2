/*
 * Answers call-graph queries against a GraphStore by turning stored call-edge rows, fetched
 * through a lazily created ScopedResolutionCache, into sorted CallEdgeView lists. callersOf and
 * calleesOf both pass their rows through buildCallEdgeViews, and calleesOf also merges in dispatch
 * edges from DispatchOverlayService and removes duplicates. Methods, reference locations and
 * source files are memoized in concurrent maps that only grow, so repeated lookups skip store
 * reads. The resolution cache exists only after the first query that needs it and is released by
 * close(), while diagnosticsSnapshot adds its live counters to the totals persisted in store
 * metadata.
 */
package renvonia.query

import renvonia.api.CallEdgeView
import renvonia.api.EdgeType
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.ResolutionDiagnostics
import renvonia.api.SourceFile
import renvonia.api.UnresolvedCallView
import renvonia.query.overlay.DispatchOverlayService
import renvonia.store.GraphStore
import renvonia.store.SqlCallEdgeRefRow
import java.util.concurrent.ConcurrentHashMap

class GraphQueries(
    private val store: GraphStore,
) {
    /**
     * Id-keyed memo maps that are never evicted; a lookup the store cannot answer is not cached,
     * so it hits the store again on each request.
     */
    private val methodByIdCache = ConcurrentHashMap<Long, MethodDecl>()
    /**
     * Values are a file's relative path paired with a 1-based line number.
     */
    private val refLocByIdCache = ConcurrentHashMap<Long, Pair<String, Int>>()
    private val sourceFileByIdCache = ConcurrentHashMap<Long, SourceFile>()
    /**
     * The delegate is kept separately so close() can check isInitialized() and avoid creating the
     * cache just to close it. SYNCHRONIZED mode means threads racing on the first access share one
     * cache.
     */
    private val resolutionCacheDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ScopedResolutionCache(store) }
    private val resolutionCache: ScopedResolutionCache by resolutionCacheDelegate
    private val dispatchOverlayService = DispatchOverlayService(store)

    fun diagnosticsSnapshot(): ResolutionDiagnostics {
        // A missing or non-numeric meta value counts as 0, so a store built without diagnostics
        // still yields a snapshot.
        fun metaLong(key: String): Long = store.meta[key]?.toLongOrNull() ?: 0L
        val io = store.ioStats()
        // Resolution runs at query time, so the resolver's live counters are added to those the build persisted.
        val live = if (resolutionCacheDelegate.isInitialized()) resolutionCache.diagnosticsSnapshot() else ResolutionDiagnostics()
        // Most counters are persisted plus live, but store reads and writes come from io stats
        // alone, external type and method counts are the current store sizes, and the
        // missing-source and compiler mapped or stubbed counts come only from metadata.
        return ResolutionDiagnostics(
            resolvedMethodCount = metaLong("diag.resolvedMethodCount") + live.resolvedMethodCount,
            resolvedCallsiteCount = metaLong("diag.resolvedCallsiteCount") + live.resolvedCallsiteCount,
            candidateCountBeforePrune = metaLong("diag.candidateCountBeforePrune") + live.candidateCountBeforePrune,
            candidateCountAfterPrune = metaLong("diag.candidateCountAfterPrune") + live.candidateCountAfterPrune,
            receiverOwnerPruneHits = metaLong("diag.receiverOwnerPruneHits") + live.receiverOwnerPruneHits,
            importCanonicalizationHits = metaLong("diag.importCanonicalizationHits") + live.importCanonicalizationHits,
            receiverChainInferenceHits = metaLong("diag.receiverChainInferenceHits") + live.receiverChainInferenceHits,
            receiverChainInferenceMisses = metaLong("diag.receiverChainInferenceMisses") + live.receiverChainInferenceMisses,
            receiverLowConfidenceSkipCount = metaLong("diag.receiverLowConfidenceSkipCount") + live.receiverLowConfidenceSkipCount,
            ownerImportMismatchPruneHits = metaLong("diag.ownerImportMismatchPruneHits") + live.ownerImportMismatchPruneHits,
            inferredResolutionCount = metaLong("diag.inferredResolutionCount") + live.inferredResolutionCount,
            storeReadCount = io.reads,
            storeWriteCount = io.writes,
            externalTypeCount = store.extTypeCoreById.sizeAsLong(),
            externalMethodCount = store.extMethodCoreById.sizeAsLong(),
            externalAssignabilityHits = metaLong("diag.externalAssignabilityHits") + live.externalAssignabilityHits,
            externalMethodPresenceChecks = metaLong("diag.externalMethodPresenceChecks") + live.externalMethodPresenceChecks,
            externalDominatedUnresolvedCount = metaLong("diag.externalDominatedUnresolvedCount") + live.externalDominatedUnresolvedCount,
            externalOwnerDominatedUnresolvedCount = metaLong("diag.externalOwnerDominatedUnresolvedCount") + live.externalOwnerDominatedUnresolvedCount,
            missingExternalSourceCount = metaLong("external.missingSources"),
            compilerResolvedCount = metaLong("diag.compilerResolvedCount") + live.compilerResolvedCount,
            externalCompilerMappedCount = metaLong("scip.externalMap.mappedExistingMethod") +
                metaLong("scip.externalMap.mappedExistingProperty") +
                metaLong("scip.externalMap.ctorMapped"),
            externalCompilerStubbedCount = metaLong("scip.externalMap.stubbedMethod") +
                metaLong("scip.externalMap.stubbedProperty"),
        )
    }

    /**
     * An unknown method id returns an empty list rather than failing; the caller id on each row
     * supplies both the counterpart and the caller.
     */
    fun callersOf(methodId: Long, preferInferred: Boolean = false): List<CallEdgeView> {
        val target = methodById(methodId) ?: return emptyList()
        // This first touch of resolutionCache creates the lazy cache if no earlier query has done
        // so.
        val hotRows = resolutionCache.incomingCallEdges(methodId, preferInferred)
        // Sorting is by edge type ordinal, then match kind ordinal, then caller fqn, then the
        // first ref location's path and line, using "" and 0 when an edge has no locations, so the
        // order is the same from run to run.
        return buildCallEdgeViews(
            targetMethod = target,
            rows = hotRows,
            counterpartSelector = { methodById(it.callerMethodId) },
            calleeSelector = { target },
            callerSelector = { methodById(it.callerMethodId) },
        ).sortedWith(compareBy<CallEdgeView>({ it.edgeType.ordinal }, { it.kind.ordinal }, { it.caller.fqn }, { it.refLocs.firstOrNull()?.first ?: "" }, { it.refLocs.firstOrNull()?.second ?: 0 }))
    }

    fun calleesOf(methodId: Long, preferInferred: Boolean = false): List<CallEdgeView> {
        val source = methodById(methodId) ?: return emptyList()
        val hotRows = resolutionCache.outgoingCallEdges(methodId, preferInferred)
        // Edges recorded in the store, with the queried method fixed as caller.
        val deterministic = buildCallEdgeViews(
            targetMethod = source,
            rows = hotRows,
            counterpartSelector = { methodById(it.calleeMethodId) },
            calleeSelector = { methodById(it.calleeMethodId) },
            callerSelector = { source },
        )
        // Dispatch-derived edges are computed from the source method with the recorded edges
        // passed in.
        val virtual = dispatchOverlayService.overlayCallees(source, deterministic, preferInferred)
        return (deterministic + virtual)
            .distinctBy {
                // distinctBy keeps the first occurrence, and recorded edges come first in the
                // concatenation, so a virtual edge equal in callee, kind, type and locations to a
                // recorded one is dropped.
                VirtualEdgeDedupKey(it.callee.id, it.kind, it.edgeType, it.refLocs)
            }
            .sortedWith(compareBy<CallEdgeView>({ it.edgeType.ordinal }, { it.kind.ordinal }, { it.callee.fqn }, { it.refLocs.firstOrNull()?.first ?: "" }, { it.refLocs.firstOrNull()?.second ?: 0 }))
    }

    /**
     * This and the two ref queries below hand straight off to the resolution cache and create it
     * on first use.
     */
    fun unresolvedCalleesOf(methodId: Long): List<UnresolvedCallView> = resolutionCache.unresolvedCalleesOf(methodId)

    fun refsInFile(relPath: String): List<Ref> = resolutionCache.resolvedRefsInFile(relPath)

    fun resolvedRefsForCaller(callerMethodId: Long): List<Ref> = resolutionCache.resolvedRefsForCaller(callerMethodId)

    fun close() {
        if (resolutionCacheDelegate.isInitialized()) {
            resolutionCache.close()
        }
    }

    /**
     * Produces one view per group of rows that share caller, callee, match kind and edge type; a
     * group is dropped when its counterpart or caller cannot be loaded.
     */
    private fun buildCallEdgeViews(
        targetMethod: MethodDecl,
        rows: List<SqlCallEdgeRefRow>,
        counterpartSelector: (SqlCallEdgeRefRow) -> MethodDecl?,
        calleeSelector: (SqlCallEdgeRefRow) -> MethodDecl?,
        callerSelector: (SqlCallEdgeRefRow) -> MethodDecl?,
    ): List<CallEdgeView> {
        return rows
            // one edge per caller/callee/kind/type combination; its rows supply the ref locations
            .groupBy {
                // Example: caller 12, callee 34, kind 0 and type 1 give the key "12|34|0|1", so
                // every ref row for that call pair falls into one group.
                listOf(
                    it.callerMethodId.toString(),
                    it.calleeMethodId.toString(),
                    it.matchKindOrdinal.toString(),
                    it.edgeTypeOrdinal.toString(),
                ).joinToString("|")
            }
            .mapNotNull { (_, groupedRows) ->
                val first = groupedRows.firstOrNull() ?: return@mapNotNull null
                // Only the first row of a group is used for method lookups, since every row in it
                // has the same ids.
                val counterpartMethod = counterpartSelector(first) ?: return@mapNotNull null
                val caller = callerSelector(first) ?: return@mapNotNull null
                // without a callee, use the counterpart unless it is the target itself
                val callee = calleeSelector(first)
                    ?: counterpartMethod.takeIf { it.id != targetMethod.id }
                    ?: targetMethod
                val refLocs = groupedRows.asSequence()
                    .mapNotNull { refIdToLocation(it.refId) }
                    .distinct()
                    .sortedWith(compareBy({ it.first }, { it.second }))
                    .toList()

                // The stored ordinals index the enum entries directly, so an ordinal outside an
                // enum's range throws.
                CallEdgeView(
                    caller = caller,
                    callee = callee,
                    kind = MatchKind.entries[first.matchKindOrdinal],
                    edgeType = EdgeType.entries[first.edgeTypeOrdinal],
                    refLocs = refLocs,
                )
            }
    }

    /**
     * Memoizes per ref id, and source files per file id, so several refs in one file load the file
     * only once.
     */
    private fun refIdToLocation(refId: Long): Pair<String, Int>? {
        val cached = refLocByIdCache[refId]
        if (cached != null) return cached
        val ref = store.getRawRef(refId) ?: return null
        val file = sourceFileByIdCache[ref.fileId]
            ?: store.getSourceFile(ref.fileId)?.also { sourceFileByIdCache[ref.fileId] = it }
            ?: return null
        val loc = file.relPath to (ref.calleeNameRange.start.line0 + 1)
        refLocByIdCache[refId] = loc
        return loc
    }

    /**
     * Check-then-put without a lock, so two threads may both read the store for one id, and the
     * later put replaces the earlier one.
     */
    private fun methodById(methodId: Long): MethodDecl? {
        methodByIdCache[methodId]?.let { return it }
        val method = store.getMethod(methodId) ?: return null
        methodByIdCache[methodId] = method
        return method
    }

    /**
     * Data-class equality compares refLocs element by element, so two edges match only if their
     * sorted locations are identical.
     */
    private data class VirtualEdgeDedupKey(
        val calleeId: Long,
        val kind: MatchKind,
        val edgeType: EdgeType,
        val refLocs: List<Pair<String, Int>>,
    )
}
