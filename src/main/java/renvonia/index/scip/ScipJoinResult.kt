package renvonia.index.scip

/**
 * Outcome of joining SCIP positions with the AST decl index. Entries map a position
 * key to a [ScipJoinCandidate].
 */
data class ScipJoinResult(
    val entries: Map<ScipPositionKey, ScipJoinCandidate>,
    val stats: ScipJoinStats,
)
