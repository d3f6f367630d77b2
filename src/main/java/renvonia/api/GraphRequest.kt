/*
 * Describes one graph query: which method, which direction, what limits.
 */
package renvonia.api

/**
 * Defaults ask for one level, ambiguous edges kept, 50 edges per node.
 */
data class GraphRequest(
    val focus: MethodSelector,
    val mode: GraphMode,
    val depth: Int = 1,
    val includeAmbiguous: Boolean = true,
    val maxEdgesPerNode: Int = 50,
    val maxRefLocationsPerEdge: Int = 30,
    val parentInheritanceLevel: Int = 1,
    val parentCalleeDepth: Int = 1,
    val shortPaths: Boolean = false,
    val preferInferred: Boolean = false
)
