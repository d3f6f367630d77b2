/*
 * Answers ref and call-edge queries for files and caller methods by making sure the matching
 * resolution cache slice is materialized before reading it. Each query first asks the slice
 * materializer to build the caller's slice, or the file's top-level slice, then loads rows from
 * the cache store. Resolved refs are laid over the graph store's base refs by ref id. Incoming
 * edges need every candidate caller of the target materialized first. The cache store is opened at
 * construction and released by close.
 */
package renvonia.query

import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.ResolutionDiagnostics
import renvonia.api.UnresolvedCallView
import renvonia.query.cache.ResolutionSliceMaterializer
import renvonia.query.cache.ResolutionSliceSignatureService
import renvonia.resolve.CallResolver
import renvonia.store.GraphStore
import renvonia.store.ResolutionCacheStore
import renvonia.store.SqlCallEdgeRefRow
import java.io.Closeable

/**
 * Query facade over [GraphStore] that resolves call references per caller slice
 * and caches the results in a [ResolutionCacheStore].
 */
class ScopedResolutionCache(private val store: GraphStore) : Closeable {
    private val cacheStore = ResolutionCacheStore(GraphStore.resolutionCachePathFor(store.storeFilePath))
    private val resolver = CallResolver(store)
    private val signatureService = ResolutionSliceSignatureService(store)
    private val sliceMaterializer = ResolutionSliceMaterializer(
        cacheStore = cacheStore,
        resolver = resolver,
        signatureService = signatureService,
    )

    fun resolvedRefsInFile(relPath: String): List<Ref> {
        val baseRefs = store.hotRefsInFile(relPath)
        if (baseRefs.isEmpty()) return emptyList()

        // Without a file id the top-level slice cannot be addressed, so the base refs come back
        // unresolved.
        val fileId = store.fileIdByRelPath[relPath] ?: return baseRefs
        val resolvedById = linkedMapOf<Long, Ref>()
        // A linked set keeps first-seen caller order and materializes each caller once, even when
        // it owns many refs in the file.
        val callerIds = linkedSetOf<Long>()
        baseRefs.forEach { ref -> ref.callerMethodId?.let(callerIds::add) }
        for (callerMethodId in callerIds) {
            resolvedRefsForCaller(callerMethodId).forEach { resolvedById[it.id] = it }
        }
        // Refs outside any method are cached in the file's top-level slice.
        if (baseRefs.any { it.callerMethodId == null }) {
            sliceMaterializer.ensureTopLevelFileMaterialized(fileId)
            cacheStore.loadResolvedRefsForCaller(ResolutionCacheStore.topLevelSliceId(fileId)).forEach { resolvedById[it.id] = it }
        }
        // Base order is kept, and a ref absent from the cache keeps its base form: with three base
        // refs and two cached, the third is returned unchanged.
        return baseRefs.map { resolvedById[it.id] ?: it }
    }

    fun resolvedRefsForCaller(callerMethodId: Long): List<Ref> {
        val baseRefs = store.hotRefsByCallerMethodId(callerMethodId)
        if (baseRefs.isEmpty()) return emptyList()

        sliceMaterializer.ensureCallerMaterialized(callerMethodId)
        val resolvedById = cacheStore.loadResolvedRefsForCaller(callerMethodId).associateBy { it.id }
        return baseRefs.map { resolvedById[it.id] ?: it }
    }

    fun outgoingCallEdges(callerMethodId: Long, preferInferred: Boolean): List<SqlCallEdgeRefRow> {
        sliceMaterializer.ensureCallerMaterialized(callerMethodId)
        return cacheStore.loadOutgoingCallEdges(callerMethodId, preferInferred)
    }

    fun incomingCallEdges(targetMethodId: Long, preferInferred: Boolean): List<SqlCallEdgeRefRow> {
        val callerIds = resolver.candidateCallerIdsForTargetMethod(targetMethodId)
        // Incoming edges are read from caller slices, so every candidate caller is materialized
        // before the lookup, or its edges could be missing.
        callerIds.forEach(sliceMaterializer::ensureCallerMaterialized)
        // The current graph epoch and the version tag are passed along with the target to select
        // the edge rows.
        return cacheStore.loadIncomingCallEdges(targetMethodId, preferInferred, signatureService.graphEpoch(), SCOPED_MATERIALIZED_VERSION)
    }

    fun diagnosticsSnapshot(): ResolutionDiagnostics = resolver.diagnosticsSnapshot()

    fun unresolvedCalleesOf(callerMethodId: Long): List<UnresolvedCallView> {
        sliceMaterializer.ensureCallerMaterialized(callerMethodId)
        val unresolvedRows = cacheStore.loadUnresolvedRefs(callerMethodId)
        if (unresolvedRows.isEmpty()) return emptyList()

        // Rows sharing callee name, qualifier and kind become one view; kindOrdinal must be a
        // valid index into RefKind.entries.
        val grouped = unresolvedRows.groupBy { row ->
            Triple(row.calleeName, row.qualifierText, RefKind.entries[row.kindOrdinal])
        }
        return grouped.map { (key, rows) ->
            val refLocs = rows
                .mapNotNull { row ->
                    val rawRef = store.getRawRef(row.refId) ?: return@mapNotNull null
                    val sourceFile = store.getSourceFile(rawRef.fileId) ?: return@mapNotNull null
                    // Rows whose raw ref or source file cannot be found are dropped, and the
                    // 0-based line becomes 1-based, so line0 4 is reported as 5.
                    sourceFile.relPath to (rawRef.calleeNameRange.start.line0 + 1)
                }
                .distinct()
                .sortedWith(compareBy({ it.first }, { it.second }))
            UnresolvedCallView(
                callerMethodId = callerMethodId,
                calleeName = key.first,
                qualifierText = key.second,
                kind = key.third,
                refLocs = refLocs,
            )
        }.sortedBy { it.calleeName }
    }

    override fun close() {
        cacheStore.close()
    }

    private companion object {
        /**
         * Changing this tag changes which incoming edge rows the cache store is asked for.
         */
        const val SCOPED_MATERIALIZED_VERSION = "scoped-materialized-v7"
    }
}
