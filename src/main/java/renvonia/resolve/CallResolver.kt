/*
 * Coordinates call resolution against a GraphStore by holding the state every resolution step
 * shares: concurrent caches keyed by ids or names, lazily built type indexes, and atomic counters.
 * The materialize and candidate-lookup entry points forward to functions with the same names plus
 * an Internal suffix, which work against this shared state. methodById turns store resolver rows
 * into cached MethodDecl values. diagnosticsSnapshot gathers the counters together with store I/O
 * stats and store metadata into one ResolutionDiagnostics report.
 */
package renvonia.resolve

import renvonia.api.Loc
import renvonia.api.MethodDecl
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.ResolutionDiagnostics
import renvonia.api.TypeHint
import renvonia.store.GraphStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * All caches are ConcurrentHashMaps and all counters are AtomicLongs, so one instance can be
 * shared by threads that resolve different callers at the same time.
 */
class CallResolver(
    internal val store: GraphStore,
) {
    /**
     * Keyed by method id and filled by methodById, which keeps the first MethodDecl stored for
     * each id.
     */
    internal val methodCache = ConcurrentHashMap<Long, MethodDecl>()
    internal val externalTypeFamilyIdsCache = ConcurrentHashMap<Long, Set<Long>>()
    internal val externalOwnerTypeIdsByReceiverFqnCache = ConcurrentHashMap<String, Set<Long>>()
    /**
     * Each index is built on first access by Kotlin's default synchronized lazy delegate.
     * typeHierarchyIndex reads typeLookupIndex, and assignabilityIndex reads both, so the first
     * read of assignabilityIndex builds all three.
     */
    internal val typeLookupIndex by lazy { TypeLookupIndex(store) }
    internal val typeHierarchyIndex by lazy { TypeHierarchyIndex(store, typeLookupIndex) }
    internal val assignabilityIndex by lazy { TypeAssignabilityIndex(typeLookupIndex, typeHierarchyIndex) }
    internal val resolutionRepository by lazy { ResolutionRepository(store) }
    internal val scopeIndex by lazy { ScopeIndex(store) }
    internal val constructorIdsByTypeSimpleNameCache = ConcurrentHashMap<String, LongArray>()
    internal val constructorIdsByOwnerTypeIdCache = ConcurrentHashMap<Long, LongArray>()
    internal val importHintsByFileCache = ConcurrentHashMap<Long, Map<String, Set<String>>>()
    /**
     * Within this class the counters are only read, never reset; diagnosticsSnapshot reports
     * whatever has accumulated so far.
     */
    internal val resolvedMethodCounter = AtomicLong()
    internal val resolvedCallsiteCounter = AtomicLong()
    internal val candidateCountBeforePruneCounter = AtomicLong()
    internal val candidateCountAfterPruneCounter = AtomicLong()
    internal val receiverOwnerPruneHitsCounter = AtomicLong()
    internal val importCanonicalizationHitsCounter = AtomicLong()
    internal val inferredResolutionCounter = AtomicLong()
    internal val receiverChainInferenceHitsCounter = AtomicLong()
    internal val receiverChainInferenceMissesCounter = AtomicLong()
    internal val receiverLowConfidenceSkipCountCounter = AtomicLong()
    internal val ownerImportMismatchPruneHitsCounter = AtomicLong()
    internal val externalMethodPresenceChecksCounter = AtomicLong()
    internal val externalDominatedUnresolvedCounter = AtomicLong()
    internal val externalOwnerDominatedUnresolvedCounter = AtomicLong()
    internal val compilerResolvedCounter = AtomicLong()

    /**
     * Each counter is read separately, so while resolution runs on other threads the snapshot can
     * mix values taken at slightly different moments. Reading assignabilityIndex here forces the
     * lazy type indexes to be built if nothing has touched them yet.
     */
    fun diagnosticsSnapshot(): ResolutionDiagnostics {
        val io = store.ioStats()
        // Store metadata values are text, and a missing or non-numeric entry counts as 0. For
        // example, if the mapped-method, mapped-property and ctor-mapped entries are "12", absent
        // and "3", externalCompilerMappedCount is 15.
        return ResolutionDiagnostics(
            resolvedMethodCount = resolvedMethodCounter.get(),
            resolvedCallsiteCount = resolvedCallsiteCounter.get(),
            candidateCountBeforePrune = candidateCountBeforePruneCounter.get(),
            candidateCountAfterPrune = candidateCountAfterPruneCounter.get(),
            receiverOwnerPruneHits = receiverOwnerPruneHitsCounter.get(),
            importCanonicalizationHits = importCanonicalizationHitsCounter.get(),
            inferredResolutionCount = inferredResolutionCounter.get(),
            receiverChainInferenceHits = receiverChainInferenceHitsCounter.get(),
            receiverChainInferenceMisses = receiverChainInferenceMissesCounter.get(),
            receiverLowConfidenceSkipCount = receiverLowConfidenceSkipCountCounter.get(),
            ownerImportMismatchPruneHits = ownerImportMismatchPruneHitsCounter.get(),
            storeReadCount = io.reads,
            storeWriteCount = io.writes,
            externalTypeCount = store.extTypeCoreById.sizeAsLong(),
            externalMethodCount = store.extMethodCoreById.sizeAsLong(),
            externalAssignabilityHits = assignabilityIndex.externalAssignabilityHits(),
            externalMethodPresenceChecks = externalMethodPresenceChecksCounter.get(),
            externalDominatedUnresolvedCount = externalDominatedUnresolvedCounter.get(),
            externalOwnerDominatedUnresolvedCount = externalOwnerDominatedUnresolvedCounter.get(),
            missingExternalSourceCount = store.meta["external.missingSources"]?.toLongOrNull() ?: 0L,
            compilerResolvedCount = compilerResolvedCounter.get(),
            externalCompilerMappedCount = (store.meta["scip.externalMap.mappedExistingMethod"]?.toLongOrNull() ?: 0L) +
                (store.meta["scip.externalMap.mappedExistingProperty"]?.toLongOrNull() ?: 0L) +
                (store.meta["scip.externalMap.ctorMapped"]?.toLongOrNull() ?: 0L),
            externalCompilerStubbedCount = (store.meta["scip.externalMap.stubbedMethod"]?.toLongOrNull() ?: 0L) +
                (store.meta["scip.externalMap.stubbedProperty"]?.toLongOrNull() ?: 0L),
        )
    }

    internal fun materializeCallerSlice(callerMethodId: Long): CallerMaterialization? =
        materializeCallerSliceInternal(callerMethodId)

    internal fun materializeTopLevelFileSlice(fileId: Long): TopLevelFileMaterialization =
        materializeTopLevelFileSliceInternal(fileId)

    internal fun candidateCallerIdsForTargetMethod(targetMethodId: Long): List<Long> =
        candidateCallerIdsForTargetMethodInternal(targetMethodId)

    /**
     * Returns null for a null id or when the store has no resolver row. Misses are not cached, so
     * each lookup of an unknown id goes back to the store.
     */
    internal fun methodById(methodId: Long?): MethodDecl? {
        if (methodId == null) return null
        methodCache[methodId]?.let { return it }
        val resolverMethod = store.getResolverMethod(methodId) ?: return null
        // Resolver rows carry no source positions, so a placeholder range is used.
        val method =
            MethodDecl(
                id = resolverMethod.id,
                lang = resolverMethod.lang,
                fqn = resolverMethod.fqn,
                name = resolverMethod.name,
                ownerTypeId = resolverMethod.ownerTypeId,
                ownerTypeFqn = resolverMethod.ownerTypeFqn,
                module = resolverMethod.module,
                fileId = resolverMethod.fileId,
                declRange =
                    Range(
                        start = Loc(fileId = resolverMethod.fileId, line0 = 0, col0 = 0),
                        end = Loc(fileId = resolverMethod.fileId, line0 = 0, col0 = 1),
                    ),
                nameRange =
                    Range(
                        start = Loc(fileId = resolverMethod.fileId, line0 = 0, col0 = 0),
                        end = Loc(fileId = resolverMethod.fileId, line0 = 0, col0 = 1),
                    ),
                bodyRange = null,
                sig = resolverMethod.sig,
                typeSig = resolverMethod.typeSig,
                propertyAccessorDirection = resolverMethod.propertyAccessorDirection,
            )
        // With putIfAbsent followed by a re-read, two threads racing on the same id both return
        // whichever instance was stored first, so callers share one MethodDecl per id.
        methodCache.putIfAbsent(methodId, method)
        return methodCache[methodId] ?: method
    }

    /**
     * Takes the lookup and hierarchy indexes as arguments instead of reading the lazy fields, so
     * calling it does not by itself trigger their construction.
     */
    private fun applyReceiverNarrowing(
        candidates: List<MethodDecl>,
        ref: Ref,
        methodsById: Map<Long, MethodDecl>,
        inferredBindingsByCaller: Map<Long, Map<String, TypeHint>>,
        typeLookup: TypeLookupIndex,
        typeHierarchy: TypeHierarchyIndex,
    ): List<MethodDecl> =
        applyReceiverNarrowingInternal(
            candidates,
            ref,
            methodsById,
            inferredBindingsByCaller,
            typeLookup,
            typeHierarchy,
        )
}
