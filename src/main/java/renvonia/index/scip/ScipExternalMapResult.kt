/*
 * Holds one mapping run's output: a resolution per source position, the same positions split by
 * callee node id, and counters.
 */
package renvonia.index.scip

import renvonia.store.CompilerResolution

data class ScipExternalMapResult(
    /** Position -> resolution. */
    val resolutions: Map<ScipPositionKey, CompilerResolution>,
    /** Position -> callee nodeId -> resolution. */
    val resolutionsByPosition: Map<ScipPositionKey, Map<Long, CompilerResolution>>,
    val stats: ScipExternalMapStats,
)
