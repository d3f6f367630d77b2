package renvonia.store

/**
 * One adjacency entry: which method, which resolution this edge
 * represents, what relationship this edge encodes, and which refs
 * back the edge.
 */
data class AdjacencyEdge(
    val otherMethodId: Long,
    val matchKindOrdinal: Int,
    val edgeTypeOrdinal: Int,
    val refIds: LongArray,
) {
    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is AdjacencyEdge &&
            otherMethodId == other.otherMethodId &&
            matchKindOrdinal == other.matchKindOrdinal &&
            edgeTypeOrdinal == other.edgeTypeOrdinal &&
            refIds.contentEquals(other.refIds)

    /**
     * Hashes the same fields as equals, with refIds by content, so two edges whose ref arrays hold
     * equal ids collide and dedupe in hash sets and map keys.
     */
    override fun hashCode(): Int {
        var result = otherMethodId.hashCode()
        result = 31 * result + matchKindOrdinal
        result = 31 * result + edgeTypeOrdinal
        // The multiply by 31 spreads field changes, so edges differing only in ordinals rarely
        // share a hash.
        return 31 * result + refIds.contentHashCode()
    }
}
