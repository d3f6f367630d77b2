package renvonia.index.scip

/** Start-position lookup key. */
internal data class ScipStartKey(val relativePath: String, val line0: Int, val col0: Int)
