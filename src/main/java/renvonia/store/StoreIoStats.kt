package renvonia.store

/**
 * Holds a count of reads and a count of writes as longs.
 */
data class StoreIoStats(
    val reads: Long,
    val writes: Long,
)
