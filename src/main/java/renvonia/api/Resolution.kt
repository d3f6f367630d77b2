/*
 * Holds a match outcome: its kind, the chosen method id (if any), and candidate ids, with -1
 * defaults for both counters.
 */
package renvonia.api

data class Resolution(
    val kind: MatchKind,
    val chosenMethodId: Long?,
    val candidateMethodIds: LongArray,

    val preNamedCandidateCount: Int = -1,
    val debugRankBucket: Int = -1,
) {
    /**
     * Compares candidate ids by content, because default data-class equality compares the
     * LongArray by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is Resolution &&
            kind == other.kind &&
            chosenMethodId == other.chosenMethodId &&
            candidateMethodIds.contentEquals(other.candidateMethodIds) &&
            preNamedCandidateCount == other.preNamedCandidateCount &&
            debugRankBucket == other.debugRankBucket

    /**
     * Hashes the array by content to stay consistent with equals; a null chosen id adds 0.
     */
    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + (chosenMethodId?.hashCode() ?: 0)
        result = 31 * result + candidateMethodIds.contentHashCode()
        result = 31 * result + preNamedCandidateCount
        result = 31 * result + debugRankBucket
        return result
    }

    /**
     * Prints the array's elements instead of its identity string.
     */
    override fun toString(): String {
        return "Resolution(kind=$kind, chosenMethodId=$chosenMethodId, candidateMethodIds=${candidateMethodIds.contentToString()}, preNamedCandidateCount=$preNamedCandidateCount, debugRankBucket=$debugRankBucket)"
    }
}
