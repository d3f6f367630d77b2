/*
 * Holds one caller method's resolution output: resolved refs, outgoing edges, preferred outgoing
 * edges, and statistics.
 */
package renvonia.resolve

import renvonia.api.Ref
import renvonia.store.AdjacencyEdge

data class CallerMaterialization(
    val callerMethodId: Long,
    val resolvedRefs: List<Ref>,
    val outgoing: List<AdjacencyEdge>,
    val outgoingPreferred: List<AdjacencyEdge>,
    val stats: CallResolveStats,
)
