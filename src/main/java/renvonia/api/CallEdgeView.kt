/*
 * One call edge between two methods, with its match kind, edge type and reference locations.
 */
package renvonia.api

data class CallEdgeView(
    val caller: MethodDecl,
    val callee: MethodDecl,
    val kind: MatchKind,
    val edgeType: EdgeType,
    val refLocs: List<Pair<String, Int>>
)
