package renvonia.index.scip

/**
 * Signals a SCIP symbol we expected to parse but couldn't.
 */
internal class MalformedScipSymbolException(message: String) : Exception(message)
