/*
 * Pairs all resolved references with their accumulated resolution statistics.
 */
package renvonia.resolve

import renvonia.api.Ref

data class TopLevelResolutionResult(
    val resolvedRefs: List<Ref>,
    val stats: CallResolveStats
)
