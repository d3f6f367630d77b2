/*
 * Keeps the resolution cache in step with the graph, re-resolving a caller method's slice or a
 * file's top-level slice only when its stored status no longer matches. Each entry point hashes
 * the current raw refs through the signature service and asks it whether the stored epoch,
 * resolver version and hash still agree. If they do not, it runs the resolver and replaces the
 * whole slice in the cache store.
 */
package renvonia.query.cache

import renvonia.resolve.CallResolver
import renvonia.store.ResolutionCacheStore
import renvonia.store.SqlCallEdgeRefRow

class ResolutionSliceMaterializer(
    private val cacheStore: ResolutionCacheStore,
    private val resolver: CallResolver,
    private val signatureService: ResolutionSliceSignatureService,
) {
    fun ensureCallerMaterialized(callerMethodId: Long) {
        val signatureHash = signatureService.callerRefSignatureHash(callerMethodId)
        if (signatureService.isSliceCurrent(
                cacheStore = cacheStore,
                callerMethodId = callerMethodId,
                signatureHash = signatureHash,
                resolverVersion = RESOLVER_VERSION,
            )
        ) {
            return
        }
        // A null materialization leaves the cache untouched, so the slice stays stale and the next
        // call tries again.
        val materialization = resolver.materializeCallerSlice(callerMethodId) ?: return
        val graphEpoch = signatureService.graphEpoch()
        // Each resolved edge fans out to one row per ref id, so an edge backed by three refs
        // writes three rows sharing caller, callee and kind ordinals.
        cacheStore.replaceCallerSlice(
            callerMethodId = callerMethodId,
            graphEpoch = graphEpoch,
            resolverVersion = RESOLVER_VERSION,
            refSignatureHash = signatureHash,
            resolvedRefs = materialization.resolvedRefs,
            outgoing = materialization.outgoing.flatMap { edge ->
                edge.refIds.map { refId ->
                    SqlCallEdgeRefRow(
                        callerMethodId = callerMethodId,
                        calleeMethodId = edge.otherMethodId,
                        matchKindOrdinal = edge.matchKindOrdinal,
                        edgeTypeOrdinal = edge.edgeTypeOrdinal,
                        refId = refId,
                    )
                }
            },
            outgoingPreferred = materialization.outgoingPreferred.flatMap { edge ->
                edge.refIds.map { refId ->
                    SqlCallEdgeRefRow(
                        callerMethodId = callerMethodId,
                        calleeMethodId = edge.otherMethodId,
                        matchKindOrdinal = edge.matchKindOrdinal,
                        edgeTypeOrdinal = edge.edgeTypeOrdinal,
                        refId = refId,
                    )
                }
            },
        )
    }

    fun ensureTopLevelFileMaterialized(fileId: Long) {
        // Top-level slices share the caller-keyed status table through an id derived from the file
        // id.
        val sliceId = ResolutionCacheStore.topLevelSliceId(fileId)
        val signatureHash = signatureService.topLevelFileSignatureHash(fileId)
        if (signatureService.isSliceCurrent(
                cacheStore = cacheStore,
                callerMethodId = sliceId,
                signatureHash = signatureHash,
                resolverVersion = RESOLVER_VERSION,
            )
        ) {
            return
        }
        val materialization = resolver.materializeTopLevelFileSlice(fileId)
        // Only resolved refs are stored for top-level slices; both outgoing edge lists are written
        // empty.
        cacheStore.replaceCallerSlice(
            callerMethodId = sliceId,
            graphEpoch = signatureService.graphEpoch(),
            resolverVersion = RESOLVER_VERSION,
            refSignatureHash = signatureHash,
            resolvedRefs = materialization.resolvedRefs,
            outgoing = emptyList(),
            outgoingPreferred = emptyList(),
        )
    }

    companion object {
        /**
         * Stored with every slice and compared in isSliceCurrent, so changing this value makes
         * every existing slice stale.
         */
        const val RESOLVER_VERSION: String = "scoped-materialized-v7"
    }
}
