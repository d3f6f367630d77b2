package renvonia.index.scip

/**
 * Outcome of parsing one SCIP symbol string. [Unparseable] carries the raw string verbatim plus
 * the decode failure reason (never throws across the decode boundary).
 */
sealed class ScipSymbolParseResult {
  /**
   * Parsing fills exactly one of these, so callers branch with an exhaustive when.
   */
  data class Parsed(val symbol: ParsedScipSymbol) : ScipSymbolParseResult()
  /**
   * reason comes from the exception message, or a fixed text when that message is null.
   */
  data class Unparseable(val raw: String, val reason: String) : ScipSymbolParseResult()
}
