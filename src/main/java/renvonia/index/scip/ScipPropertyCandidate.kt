package renvonia.index.scip

/** A candidate property, identified by [id]. */
data class ScipPropertyCandidate(val id: Long)
