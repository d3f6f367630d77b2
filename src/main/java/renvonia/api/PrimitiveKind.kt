package renvonia.api

/**
 * Coarse-grained primitive kinds used in a [TypeHint]. Width and signedness
 * are collapsed: `NUMBER_INT` covers all integer widths and `NUMBER_FLOAT`
 * all floating widths.
 */
public enum class PrimitiveKind { BOOLEAN, STRING, CHAR, NUMBER_INT, NUMBER_FLOAT, VOID }
