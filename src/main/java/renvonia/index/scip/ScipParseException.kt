package renvonia.index.scip

/**
 * Signals SCIP index bytes that could not be decoded; [ScipIndexParser] wraps unexpected decode
 * failures in it, keeping the original as [cause].
 */
internal class ScipParseException(message: String, cause: Throwable? = null) : Exception(message, cause)
