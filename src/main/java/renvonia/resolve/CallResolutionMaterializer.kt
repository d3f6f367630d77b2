/*
 * Resolves raw call references into resolved refs, either for one caller method or for top-level
 * refs that have no caller method. Both paths build a ResolutionSession, collect sorted ref ids
 * from the store and hand them to resolveRefIdsInternal. That function resolves each callsite,
 * accumulates stats and runs an optional hook per decision. The caller path uses that hook to
 * group ref ids by (target method id, match kind ordinal, edge type ordinal). The materialize
 * functions then turn those groups into sorted AdjacencyEdge lists and pass false for persisting
 * resolved refs.
 */
package renvonia.resolve

import renvonia.api.EdgeType
import renvonia.api.MatchKind
import renvonia.api.Ref
import renvonia.store.AdjacencyEdge

/**
 * Returns null for an unknown caller; resolved refs are sorted by id, independent of resolution
 * order.
 */
internal fun CallResolver.materializeCallerSliceInternal(callerMethodId: Long): CallerMaterialization? {
    val caller = methodById(callerMethodId) ?: return null
    val resolved = resolveCallerInternal(callerMethodId, persistResolvedRefs = false)
    return CallerMaterialization(
        callerMethodId = caller.id,
        resolvedRefs = resolved.resolvedRefs.sortedBy { it.id },
        outgoing = resolved.outgoing.toAdjacencyEdgesInternal(),
        outgoingPreferred = resolved.outgoingPreferred.toAdjacencyEdgesInternal(),
        stats = resolved.stats,
    )
}

internal fun CallResolver.materializeTopLevelFileSliceInternal(fileId: Long): TopLevelFileMaterialization {
    // Wraps the single file id in a set and passes false for both commit and persistence, so this
    // slice never triggers store.commit.
    val resolved = resolveTopLevelRefsInternal(fileIds = setOf(fileId), commit = false, persistResolvedRefs = false)
    return TopLevelFileMaterialization(
        fileId = fileId,
        resolvedRefs = resolved.resolvedRefs.sortedBy { it.id },
        stats = resolved.stats,
    )
}

internal fun CallResolver.resolveCallerInternal(
    callerMethodId: Long,
    persistResolvedRefs: Boolean,
): CallerResolutionResult {
    // An unknown caller yields empty maps and zero stats before the counter below is touched, so
    // only found callers are counted.
    val caller = methodById(callerMethodId) ?: return CallerResolutionResult(
        resolvedRefs = emptyList(),
        outgoing = emptyMap(),
        outgoingPreferred = emptyMap(),
        stats = ZERO_CALL_RESOLVE_STATS,
    )
    resolvedMethodCounter.incrementAndGet()
    val session = ResolutionSession(
        methodLoader = ::methodById,
        relPathLoader = { fileId -> store.getSourceFile(fileId)?.relPath },
        seedMethods = listOf(caller),
    )
    // Bindings are seeded before any ref of this caller is resolved, so every ref resolution runs
    // with them already in the session.
    seedContextualCallbackBindingsInternal(callerMethodId, session)
    // Sorting makes refs resolve in ascending id order.
    val refIds = store.getPackedLong(store.rawRefIdsByCallerMethodId, callerMethodId)
        .sortedArray()
    // Keys are (target method id, match kind ordinal, edge type ordinal). outgoing gets every
    // edge, while outgoingPreferred omits ambiguous candidate edges when an inferred target
    // exists.
    val outgoing = mutableMapOf<Triple<Long, Int, Int>, MutableList<Long>>()
    val outgoingPreferred = mutableMapOf<Triple<Long, Int, Int>, MutableList<Long>>()
    val batch = resolveRefIdsInternal(refIds, session, persistResolvedRefs) { decision ->
        val resolvedRef = decision.resolvedRef
        when (resolvedRef.resolution.kind) {
            MatchKind.AMBIGUOUS -> {
                for (candidateId in resolvedRef.resolution.candidateMethodIds) {
                    // Example: candidates 7 and 9 with inferred 9 put (7,AMBIGUOUS,EXACT),
                    // (9,AMBIGUOUS,EXACT) and (9,FULL_INFERRED,INFERRED) in outgoing, but only the
                    // last one in outgoingPreferred.
                    linkFlat(outgoing, candidateId, MatchKind.AMBIGUOUS.ordinal, EdgeType.EXACT.ordinal, resolvedRef.id)
                    if (resolvedRef.inferredMethodId == null) {
                        linkFlat(outgoingPreferred, candidateId, MatchKind.AMBIGUOUS.ordinal, EdgeType.EXACT.ordinal, resolvedRef.id)
                    }
                }
                resolvedRef.inferredMethodId?.let { inferredId ->
                    linkFlat(outgoing, inferredId, MatchKind.FULL_INFERRED.ordinal, EdgeType.INFERRED.ordinal, resolvedRef.id)
                    linkFlat(outgoingPreferred, inferredId, MatchKind.FULL_INFERRED.ordinal, EdgeType.INFERRED.ordinal, resolvedRef.id)
                }
            }
            MatchKind.UNRESOLVED -> {
                // Candidates of an unresolved call are still linked as ambiguous edges.
                for (candidateId in resolvedRef.resolution.candidateMethodIds) {
                    linkFlat(outgoing, candidateId, MatchKind.AMBIGUOUS.ordinal, EdgeType.EXACT.ordinal, resolvedRef.id)
                    linkFlat(outgoingPreferred, candidateId, MatchKind.AMBIGUOUS.ordinal, EdgeType.EXACT.ordinal, resolvedRef.id)
                }
            }
            // Unsupported refs add no edges but still reach the binding capture below.
            MatchKind.UNSUPPORTED_KIND -> {}
            else -> {
                // A null chosen method adds no edge. Otherwise the edge carries the resolution's
                // own kind ordinal.
                resolvedRef.resolution.chosenMethodId?.let { targetId ->
                    linkFlat(outgoing, targetId, resolvedRef.resolution.kind.ordinal, EdgeType.EXACT.ordinal, resolvedRef.id)
                    linkFlat(outgoingPreferred, targetId, resolvedRef.resolution.kind.ordinal, EdgeType.EXACT.ordinal, resolvedRef.id)
                }
            }
        }
        // Runs for every decision after its edges are linked, writing into the session's
        // inferred-binding map.
        maybeCaptureInferredBindingInternal(
            ref = resolvedRef,
            methodsById = session.methodsById,
            inferredBindingsByCaller = session.inferredBindingsByCaller,
        )
    }
    return CallerResolutionResult(
        resolvedRefs = batch.refs,
        outgoing = outgoing.mapValues { (_, ids) -> ids.toLongArray().sortedArray() },
        outgoingPreferred = outgoingPreferred.mapValues { (_, ids) -> ids.toLongArray().sortedArray() },
        stats = batch.stats,
    )
}

internal fun CallResolver.resolveTopLevelRefsInternal(
    fileIds: Set<Long>?,
    commit: Boolean,
    persistResolvedRefs: Boolean = true,
): TopLevelResolutionResult {
    val session = ResolutionSession(
        methodLoader = ::methodById,
        relPathLoader = { fileId -> store.getSourceFile(fileId)?.relPath },
    )
    // A ref listed under several requested files would appear repeatedly, so distinct keeps each
    // ref id once.
    val refIds = if (fileIds != null) {
        fileIds.asSequence()
            .flatMap { fileId -> store.getPackedLong(store.refIdsByFileId, fileId).asSequence() }
            .mapNotNull(store::getRawRef)
            .filter { it.callerMethodId == null }
            .map { it.id }
            .distinct()
            .sorted()
            .toList()
    } else {
        // Without a file filter every raw ref is scanned; map keys are already unique, so no
        // distinct step is needed.
        store.rawRefById.keys
            .asSequence()
            .mapNotNull(store::getRawRef)
            .filter { it.callerMethodId == null }
            .map { it.id }
            .sorted()
            .toList()
    }
    val batch = resolveRefIdsInternal(refIds.toLongArray(), session, persistResolvedRefs)
    // Commits once after the whole batch, not per ref.
    if (commit) {
        store.commit()
    }
    return TopLevelResolutionResult(
        resolvedRefs = batch.refs,
        stats = batch.stats,
    )
}

private inline fun CallResolver.resolveRefIdsInternal(
    refIds: LongArray,
    session: ResolutionSession,
    persistResolvedRefs: Boolean,
    afterResolution: (ResolutionDecision) -> Unit = {},
): ResolvedRefBatch {
    val refs = mutableListOf<Ref>()
    val stats = CallResolveStatsAccumulator()
    for (refId in refIds) {
        // Counted before the lookup, so ids with no raw ref still raise the callsite counter.
        resolvedCallsiteCounter.incrementAndGet()
        val ref = store.getRawRef(refId) ?: continue
        val decision = resolveCallsiteInternal(ref, session, persistResolvedRefs)
        refs += decision.resolvedRef
        stats.record(decision)
        afterResolution(decision)
    }
    return ResolvedRefBatch(
        refs = refs,
        stats = stats.snapshot(),
    )
}

/**
 * Sorting by target id, then match kind ordinal, then edge type ordinal gives a fixed edge order
 * whatever the map's iteration order.
 */
internal fun Map<Triple<Long, Int, Int>, LongArray>.toAdjacencyEdgesInternal(): List<AdjacencyEdge> {
    return entries
        .sortedWith(compareBy({ it.key.first }, { it.key.second }, { it.key.third }))
        .map { (key, ids) ->
            AdjacencyEdge(
                otherMethodId = key.first,
                matchKindOrdinal = key.second,
                edgeTypeOrdinal = key.third,
                refIds = ids,
            )
        }
}
