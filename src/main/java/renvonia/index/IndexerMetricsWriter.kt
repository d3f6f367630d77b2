/*
 * Records the indexing run's lifecycle state and statistics as string entries in the store's meta
 * map. initializeBuildState writes the run identity and modes and sets index.state to "building".
 * markRefreshing and markReady then move that state, and markReady also stamps a graph fingerprint
 * and a completion time. The recorder methods turn each count, duration or flag into its decimal
 * or boolean text under a fixed key, and turn each list into a count key plus a "||"-joined detail
 * key. The class keeps no fields, so all shared state lives in store.meta, and the class itself
 * does not enforce any call order.
 */
package renvonia.index

import renvonia.api.IndexConfig
import renvonia.index.scip.ScipIndexingResult
import renvonia.store.GraphStore
import renvonia.util.Fingerprint
import renvonia.external.ExternalIndexingResult

/**
 * Stateless writer: every method takes the target store as a parameter, so one instance can serve
 * any number of stores.
 */
class IndexerMetricsWriter {
    fun initializeBuildState(
        store: GraphStore,
        config: IndexConfig,
        runId: String,
    ) {
        store.meta.put("version", "0.3")
        // The layout marker is written through a store method rather than a meta key, alongside
        // the version entry above.
        store.setLayoutMarker()
        store.meta.put("indexEncoding", config.indexEncoding.name)
        store.meta.put("index.state", "building")
        store.meta.put("index.runId", runId)
        // graph.epoch is given the same runId as index.runId, so after this call both keys hold
        // identical text.
        store.meta.put("graph.epoch", runId)
        store.meta.put("index.runtimeMode", config.runtimeMode.name)
        // The configured resolve mode is kept under a separate ".requested" key, because
        // index.resolveMode on the next line is always written as "EAGER" whatever the config
        // says.
        store.meta.put("index.resolveMode.requested", config.resolveMode.name)
        store.meta.put("index.resolveMode", "EAGER")
        store.meta.put("index.resolutionExecution", "SCOPED_MATERIALIZED")
    }

    fun markRefreshing(store: GraphStore) {
        store.meta.put("index.state", "refreshing")
    }

    fun markReady(store: GraphStore) {
        // Order matters here: the fingerprint is computed from the store first, then the
        // completion time is written, and index.state becomes "ready" last of the three.
        store.meta.put("graphFingerprintSha256", Fingerprint.compute(store))
        // Wall-clock milliseconds since the Unix epoch, stored as decimal text.
        store.meta.put("index.completedAtEpochMs", System.currentTimeMillis().toString())
        store.meta.put("index.state", "ready")
    }

    fun recordLastRefreshAt(store: GraphStore) {
        // Only this timestamp changes; index.state is left untouched, so it stays at whatever the
        // last mark call set.
        store.meta.put("index.lastRefreshAtEpochMs", System.currentTimeMillis().toString())
    }

    fun recordScanFileCount(
        store: GraphStore,
        scanFileCount: Int,
    ) {
        // The count is stored as decimal text, for example 120 becomes "120".
        store.meta.put("scanFileCount", scanFileCount.toString())
    }

    fun recordPhaseMs(
        store: GraphStore,
        phaseKey: String,
        millis: Long,
    ) {
        // phaseKey is used verbatim as the meta key, so the caller supplies the full name.
        // recordTotalMs, by contrast, always writes to the fixed key "phase.totalMs".
        store.meta.put(phaseKey, millis.toString())
    }

    fun recordTotalMs(
        store: GraphStore,
        millis: Long,
    ) {
        store.meta.put("phase.totalMs", millis.toString())
    }

    fun recordExternalStats(
        store: GraphStore,
        stats: ExternalIndexingResult,
    ) {
        // Three phase durations are copied from the external result, and the ingest time goes
        // under the key "phase.external.ingestMs".
        store.meta.put("phase.external.cacheLookupMs", stats.cacheLookupMs.toString())
        store.meta.put("phase.external.discoveryMs", stats.discoveryMs.toString())
        store.meta.put("phase.external.ingestMs", stats.storeIngestMs.toString())
        // Counts are stored as totals first, then split into jvm and dotnet variants, each as
        // decimal text.
        store.meta.put("external.typeCount", stats.typeCount.toString())
        store.meta.put("external.methodCount", stats.methodCount.toString())
        store.meta.put("external.fieldCount", stats.fieldCount.toString())
        store.meta.put("external.propertyCount", stats.propertyCount.toString())
        store.meta.put("external.jvm.typeCount", stats.jvmTypeCount.toString())
        store.meta.put("external.dotnet.typeCount", stats.dotnetTypeCount.toString())
        store.meta.put("external.jvm.methodCount", stats.jvmMethodCount.toString())
        store.meta.put("external.dotnet.methodCount", stats.dotnetMethodCount.toString())
        store.meta.put("external.jvm.fieldCount", stats.jvmFieldCount.toString())
        store.meta.put("external.dotnet.fieldCount", stats.dotnetFieldCount.toString())
        store.meta.put("external.jvm.propertyCount", stats.jvmPropertyCount.toString())
        store.meta.put("external.dotnet.propertyCount", stats.dotnetPropertyCount.toString())
        // Fingerprint, strategy, cache key and outcome values are strings and are stored without
        // conversion.
        store.meta.put("external.jvm.fingerprint", stats.jvmFingerprint)
        store.meta.put("external.dotnet.fingerprint", stats.dotnetFingerprint)
        store.meta.put("external.jvm.strategy", stats.jvmStrategy)
        store.meta.put("external.dotnet.strategy", stats.dotnetStrategy)
        // Boolean flags are stored as "true" or "false" through toString.
        store.meta.put("external.jvm.authoritative", stats.jvmAuthoritative.toString())
        store.meta.put("external.dotnet.authoritative", stats.dotnetAuthoritative.toString())
        store.meta.put("external.jvm.toolAccessible", stats.jvmToolAccessible.toString())
        store.meta.put("external.dotnet.toolAccessible", stats.dotnetToolAccessible.toString())
        store.meta.put("external.jvm.fallbackUsed", stats.jvmFallbackUsed.toString())
        store.meta.put("external.dotnet.fallbackUsed", stats.dotnetFallbackUsed.toString())
        store.meta.put("external.partialSuccessAccepted", stats.partialSuccessAccepted.toString())
        store.meta.put("external.cache.hit", stats.cacheHit.toString())
        store.meta.put("external.cache.key", stats.cacheKey)
        store.meta.put("external.cache.manifestFingerprint", stats.manifestFingerprint)
        store.meta.put("external.jvm.discoveryOutcome", stats.jvmDiscoveryOutcome)
        store.meta.put("external.dotnet.discoveryOutcome", stats.dotnetDiscoveryOutcome)
        // The missing-source list is written twice: as its size and as its elements joined by
        // "||". For example, ["a", "b"] gives "2" and "a||b".
        store.meta.put("external.missingSources", stats.missingSources.size.toString())
        store.meta.put("external.missingSources.detail", stats.missingSources.joinToString("||"))
        // This timestamp is taken at write time, not from the stats object, so it reflects when
        // these stats were recorded.
        store.meta.put("external.indexedAtEpochMs", System.currentTimeMillis().toString())
    }

    fun recordScipStats(
        store: GraphStore,
        result: ScipIndexingResult,
    ) {
        store.meta.put("scip.enabled", result.enabled.toString())
        store.meta.put("scip.degraded", result.degraded.toString())
        // A null degradation reason is stored as an empty string, so this key is written on every
        // call.
        store.meta.put("scip.degradationReason", result.degradationReason ?: "")
        store.meta.put("scip.documentsInIndex", result.documentsInIndex.toString())
        store.meta.put("scip.manifestFileCount", result.manifestFileCount.toString())
        store.meta.put("scip.manifestFilesCoveredCount", result.manifestFilesCoveredCount.toString())
        // Same count-plus-detail pattern as the external missing sources: the size of
        // manifestFilesMissingFromIndex, then its elements joined by "||".
        store.meta.put("scip.manifestFilesMissingCount", result.manifestFilesMissingFromIndex.size.toString())
        store.meta.put("scip.manifestFilesMissingDetail", result.manifestFilesMissingFromIndex.joinToString("||"))
        store.meta.put("scip.entriesWritten", result.entriesWritten.toString())
        store.meta.put("scip.positionCollisions", result.positionCollisions.toString())
        store.meta.put("scip.documentsWithUnspecifiedEncoding", result.documentsWithUnspecifiedEncoding.toString())
        store.meta.put("scip.sourceReadFailures", result.sourceReadFailures.toString())
        store.meta.put("scip.entriesSkippedNoManifestFile", result.entriesSkippedNoManifestFile.toString())
        // The scip.join.* keys come from result.stats, the nested join counters, rather than from
        // top-level fields of the result.
        store.meta.put("scip.join.internalDeclMatched", result.stats.internalDeclMatched.toString())
        store.meta.put("scip.join.internalDefNoGraphDecl", result.stats.internalDefNoGraphDecl.toString())
        store.meta.put("scip.join.external", result.stats.external.toString())
        store.meta.put("scip.join.positionMiss", result.stats.positionMiss.toString())
        store.meta.put("scip.join.localOnly", result.stats.localOnly.toString())
        store.meta.put("scip.join.multiSymbol", result.stats.multiSymbol.toString())
        store.meta.put("scip.join.multiLineSkipped", result.stats.multiLineSkipped.toString())
        // The scip.externalMap.* keys come from result.externalMapStats, one key per counter, each
        // stored as decimal text.
        store.meta.put("scip.externalMap.parsed", result.externalMapStats.parsed.toString())
        store.meta.put("scip.externalMap.unparseable", result.externalMapStats.unparseable.toString())
        store.meta.put("scip.externalMap.unsupportedLangFamily", result.externalMapStats.unsupportedLangFamily.toString())
        store.meta.put("scip.externalMap.noColocatedRef", result.externalMapStats.noColocatedRef.toString())
        store.meta.put("scip.externalMap.mappedExistingType", result.externalMapStats.mappedExistingType.toString())
        store.meta.put("scip.externalMap.mappedExistingMethod", result.externalMapStats.mappedExistingMethod.toString())
        store.meta.put("scip.externalMap.mappedExistingProperty", result.externalMapStats.mappedExistingProperty.toString())
        store.meta.put("scip.externalMap.stubbedType", result.externalMapStats.stubbedType.toString())
        store.meta.put("scip.externalMap.stubbedMethod", result.externalMapStats.stubbedMethod.toString())
        store.meta.put("scip.externalMap.stubbedProperty", result.externalMapStats.stubbedProperty.toString())
        store.meta.put("scip.externalMap.unsupportedFieldAccess", result.externalMapStats.unsupportedFieldAccess.toString())
        store.meta.put("scip.externalMap.unsupportedTerminalDescriptor", result.externalMapStats.unsupportedTerminalDescriptor.toString())
        store.meta.put("scip.externalMap.ambiguousMultipleCandidates", result.externalMapStats.ambiguousMultipleCandidates.toString())
        store.meta.put("scip.externalMap.ambiguousColocatedRefs", result.externalMapStats.ambiguousColocatedRefs.toString())
        store.meta.put("scip.externalMap.propertyAccessorMissingDirection", result.externalMapStats.propertyAccessorMissingDirection.toString())
        store.meta.put("scip.externalMap.ctorMapped", result.externalMapStats.ctorMapped.toString())
        store.meta.put("scip.externalMap.mappedExistingTypeByFqnFallback", result.externalMapStats.mappedExistingTypeByFqnFallback.toString())
        store.meta.put("scip.externalMap.stubIndexKeyCollision", result.externalMapStats.stubIndexKeyCollision.toString())
    }

    fun persistInheritanceStats(
        store: GraphStore,
        resolved: Int,
        ambiguous: Int,
        unresolved: Int,
    ) {
        // The three inheritance outcome counts are stored as given; nothing here checks them
        // against each other.
        store.meta.put("inheritance.resolved", resolved.toString())
        store.meta.put("inheritance.ambiguous", ambiguous.toString())
        store.meta.put("inheritance.unresolved", unresolved.toString())
    }

    fun clearPersistedDiagnostics(store: GraphStore) {
        // Diagnostics are "cleared" by writing "0" to each key rather than removing it, so every
        // diag key stays present with a zero value until something overwrites it.
        store.meta.put("diag.resolvedMethodCount", "0")
        store.meta.put("diag.resolvedCallsiteCount", "0")
        store.meta.put("diag.candidateCountBeforePrune", "0")
        store.meta.put("diag.candidateCountAfterPrune", "0")
        store.meta.put("diag.receiverOwnerPruneHits", "0")
        store.meta.put("diag.importCanonicalizationHits", "0")
        store.meta.put("diag.receiverChainInferenceHits", "0")
        store.meta.put("diag.receiverChainInferenceMisses", "0")
        store.meta.put("diag.receiverLowConfidenceSkipCount", "0")
        store.meta.put("diag.ownerImportMismatchPruneHits", "0")
        store.meta.put("diag.inferredResolutionCount", "0")
        store.meta.put("diag.externalAssignabilityHits", "0")
        store.meta.put("diag.externalMethodPresenceChecks", "0")
        store.meta.put("diag.externalDominatedUnresolvedCount", "0")
        store.meta.put("diag.externalOwnerDominatedUnresolvedCount", "0")
        store.meta.put("diag.compilerResolvedCount", "0")
    }

    fun persistCallStats(
        store: GraphStore,
        stats: CallStatsSnapshot,
    ) {
        // Each field of the call-stats snapshot is copied to its own calls.* key as decimal text.
        store.meta.put("calls.full", stats.full.toString())
        store.meta.put("calls.ambiguous", stats.ambiguous.toString())
        store.meta.put("calls.unresolved", stats.unresolved.toString())
        store.meta.put("calls.unsupported", stats.unsupported.toString())
        store.meta.put("calls.inferred", stats.inferred.toString())
        store.meta.put("calls.inferredByReceiver", stats.inferredByReceiver.toString())
        store.meta.put("calls.inferredByArgTypes", stats.inferredByArgTypes.toString())
        store.meta.put("calls.typeInferenceEligible", stats.typeInferenceEligible.toString())
        store.meta.put("calls.ambiguityAfterReceiver", stats.ambiguityAfterReceiver.toString())
        store.meta.put("calls.ambiguityAfterArity", stats.ambiguityAfterArity.toString())
        store.meta.put("calls.compilerResolved", stats.compilerResolved.toString())
    }
}
