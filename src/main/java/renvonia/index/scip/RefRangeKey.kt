package renvonia.index.scip

/**
 * Composite key for a ref: the 0-based [line0] it starts on and its 0-based column range
 * ([startCol0], [endCol0]). Using the full column range — not just the line — keeps two same-line refs
 * (e.g. `f(g(x))`) with distinct ranges apart.
 */
internal data class RefRangeKey(val line0: Int, val startCol0: Int, val endCol0: Int)
