package renvonia.index.scip

/**
 * Signals a SCIP index that cannot be used: the file cannot be read or parsed, or a document path
 * is absolute or escapes its document or graph root. It fails the SCIP indexing stage.
 */
class ScipIndexingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
