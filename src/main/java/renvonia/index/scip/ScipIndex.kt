package renvonia.index.scip

/**
 * The SCIP subset retained after a successful typed parse.
 */
internal data class ScipIndex(
    val textDocumentEncoding: ScipTextEncoding,
    val documents: List<ScipDocument>
)
