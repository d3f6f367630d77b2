package renvonia.extract.common

/** Clause text and its offset within the header string. */
data class TopLevelClause(val text: String, val startOffsetInHeader: Int)
