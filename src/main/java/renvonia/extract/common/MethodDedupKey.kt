package renvonia.extract.common

/**
 * Dedup key for method emission.
 */
data class MethodDedupKey(
    val fileId: Long,
    val ownerTypeId: Long?,
    val name: String,
    val line0: Int,
    val col0: Int,
)
