package renvonia.index.scip

/** Position lookup key: relative path, 0-based line and 0-based start/end columns. */
data class ScipPositionKey(
    val relativePath: String,
    val line0: Int,
    val startCol0: Int,
    val endCol0: Int,
)
