/*
 * Value holder for a span given as 0-based start and end line and column.
 */
package renvonia.index.scip

data class ScipRange(
    val startLine0: Int,
    val startCol0: Int,
    val endLine0: Int,
    val endCol0: Int,
)
