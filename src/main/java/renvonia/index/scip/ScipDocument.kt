package renvonia.index.scip

/**
 * One SCIP document (i.e. one source file), with its document-level
 * position encoding.
 */
data class ScipDocument(
    val relativePath: String,
    val occurrences: List<ScipOccurrence>,
    val positionEncoding: ScipPositionEncoding = ScipPositionEncoding.UNSPECIFIED,
)
