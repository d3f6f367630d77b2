/*
 * Recomputes state derived from the extracted graph after either a full build or an incremental
 * refresh. Both paths follow the same order: scope indexing and a commit, inheritance resolution,
 * clearing derived resolution state and persisted diagnostics, persisting inheritance and call
 * statistics, then analyze, marking ready and a final commit. The full path empties the scope
 * maps, reindexes everything and builds hot indexes. The incremental path asks the refresh planner
 * which files, types and methods were affected, resolves inheritance for that subset only, and
 * invalidates the resolution-cache slices of impacted callers. Phase timings are recorded through
 * the metrics writer.
 */
package renvonia.index

import renvonia.resolve.InheritanceRefreshResult
import renvonia.resolve.InheritanceResolver
import renvonia.resolve.InheritanceStats
import renvonia.store.GraphStore
import java.nio.file.Path

class DerivedStateCoordinator(
    private val metricsWriter: IndexerMetricsWriter,
    private val refreshPlanner: RefreshPlanner,
) {
    fun recomputeForFullBuild(store: GraphStore, projectRoot: Path) {
        val scopeStart = System.nanoTime()
        // The four scope maps are emptied so indexing starts from no scope entries; the commit
        // below persists them before inheritance resolution begins.
        store.fileScopeIdByFileId.clear()
        store.typeScopeIdByTypeId.clear()
        store.methodScopeIdByMethodId.clear()
        store.scopeDependencyIdsByScopeId.clear()
        InternalScopeIndexer(store).index(projectRoot)
        store.commit()
        metricsWriter.recordPhaseMs(store, "phase.scopeIndexMs", elapsedMs(scopeStart))

        val inheritanceStart = System.nanoTime()
        val inheritanceStats: InheritanceStats = InheritanceResolver(store).resolve()
        metricsWriter.recordPhaseMs(store, "phase.inheritanceMs", elapsedMs(inheritanceStart))

        // No call resolution runs on this path, so its phase time is recorded as 0 and the call
        // counters are reset to ZERO.
        store.clearDerivedResolutionState()
        metricsWriter.recordPhaseMs(store, "phase.callResolutionMs", 0)
        metricsWriter.clearPersistedDiagnostics(store)
        metricsWriter.persistInheritanceStats(
            store,
            resolved = inheritanceStats.resolved,
            ambiguous = inheritanceStats.ambiguous,
            unresolved = inheritanceStats.unresolved,
        )
        metricsWriter.persistCallStats(store, CallStatsSnapshot.ZERO)

        val indexBuildStart = System.nanoTime()
        // Hot indexes are built only on the full path; analyze and markReady follow so the ready
        // mark is written last, just before the final commit.
        store.ensureHotIndexes()
        metricsWriter.recordPhaseMs(store, "phase.indexBuildMs", elapsedMs(indexBuildStart))
        store.analyze()
        metricsWriter.markReady(store)
        store.commit()
    }

    fun recomputeIncremental(
        store: GraphStore,
        projectRoot: Path,
        refreshedRelPaths: List<String>,
        beforeSnapshots: Map<String, FileGraphSnapshot>,
    ) {
        // The plan is derived from the refreshed relative paths compared against graph snapshots
        // taken before the change.
        val plan = refreshPlanner.buildStructuralPlan(store, refreshedRelPaths, beforeSnapshots)
        val scopeStart = System.nanoTime()
        InternalScopeIndexer(store).refresh(
            projectRoot = projectRoot,
            changedFileIds = plan.affectedFileIds,
            changedTypeIds = plan.affectedTypeIds,
            changedMethodIds = plan.affectedMethodIds,
        )
        store.commit()
        metricsWriter.recordPhaseMs(store, "phase.scopeIndexMs", elapsedMs(scopeStart))

        val inheritanceStart = System.nanoTime()
        // Resolves inheritance only for the plan's explicit type ids and propagated parent simple
        // names; the affected type ids it returns feed the call impact plan.
        val inheritanceResult: InheritanceRefreshResult = InheritanceResolver(store).resolveSubset(
            explicitTypeIds = plan.hierarchyDiff.explicitTypeIds,
            affectedSuperSimpleNames = plan.hierarchyDiff.propagatedParentSimpleNames,
        )
        metricsWriter.recordPhaseMs(store, "phase.inheritanceMs", elapsedMs(inheritanceStart))

        val callImpactPlan = refreshPlanner.buildCallImpactPlan(
            store = store,
            structuralPlan = plan,
            inheritanceAffectedTypeIds = inheritanceResult.affectedTypeIds,
        )
        // Cache slices of impacted caller methods and top-level files are invalidated before the
        // derived resolution state is cleared below.
        refreshPlanner.invalidateResolutionCacheSlices(
            store = store,
            callerMethodIds = callImpactPlan.impactedCallerMethodIds,
            topLevelFileIds = callImpactPlan.impactedTopLevelFileIds,
        )

        store.clearDerivedResolutionState()
        metricsWriter.recordPhaseMs(store, "phase.callResolutionMs", 0)
        metricsWriter.clearPersistedDiagnostics(store)
        metricsWriter.persistInheritanceStats(
            store,
            resolved = inheritanceResult.stats.resolved,
            ambiguous = inheritanceResult.stats.ambiguous,
            unresolved = inheritanceResult.stats.unresolved,
        )
        // With a ZERO subset, the aggregate keeps the counts already stored in meta but sets the
        // eligibility and two ambiguity counters to 0.
        val recentSubsetStats = CallStatsSnapshot.ZERO
        val aggregateStats = aggregateCallStats(store, recentSubsetStats)
        metricsWriter.persistCallStats(store, aggregateStats)
        store.analyze()
        metricsWriter.markReady(store)
        store.commit()
    }

    /**
     * Reads each calls.* entry from store meta, treating a missing or non-numeric value as 0; for
     * example calls.full "42" gives 42 and "x" gives 0. The eligibility and ambiguity counters are
     * taken from recentSubsetStats, not from meta.
     */
    private fun aggregateCallStats(store: GraphStore, recentSubsetStats: CallStatsSnapshot): CallStatsSnapshot =
        CallStatsSnapshot(
            full = store.meta["calls.full"]?.toLongOrNull() ?: 0,
            ambiguous = store.meta["calls.ambiguous"]?.toLongOrNull() ?: 0,
            unresolved = store.meta["calls.unresolved"]?.toLongOrNull() ?: 0,
            unsupported = store.meta["calls.unsupported"]?.toLongOrNull() ?: 0,
            inferred = store.meta["calls.inferred"]?.toLongOrNull() ?: 0,
            inferredByReceiver = store.meta["calls.inferredByReceiver"]?.toLongOrNull() ?: 0,
            inferredByArgTypes = store.meta["calls.inferredByArgTypes"]?.toLongOrNull() ?: 0,
            typeInferenceEligible = recentSubsetStats.typeInferenceEligible,
            ambiguityAfterReceiver = recentSubsetStats.ambiguityAfterReceiver,
            ambiguityAfterArity = recentSubsetStats.ambiguityAfterArity,
            compilerResolved = store.meta["calls.compilerResolved"]?.toLongOrNull() ?: 0,
        )

    /**
     * Integer division truncates, so 1_999_999 ns gives 1 ms.
     */
    private fun elapsedMs(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000
}
