package renvonia.index.scip

/** Result of probing a .scip file: document count, relative paths, text document encoding and occurrence count. */
data class ScipProbeResult(
    val documentCount: Int,
    val relativePaths: List<String>,
    val textDocumentEncoding: String,
    val occurrenceCount: Int,
)
