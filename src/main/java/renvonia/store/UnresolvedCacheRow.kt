package renvonia.store

/** Cached unresolved reference row. */
data class UnresolvedCacheRow(val refId: Long, val calleeName: String, val qualifierText: String?, val kindOrdinal: Int)
