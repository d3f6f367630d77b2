/*
 * Row linking caller, callee and reference ids, storing match kind and edge type as Int ordinals.
 */
package renvonia.store

data class SqlCallEdgeRefRow(
    val callerMethodId: Long,
    val calleeMethodId: Long,
    val matchKindOrdinal: Int,
    val edgeTypeOrdinal: Int,
    val refId: Long,
)
