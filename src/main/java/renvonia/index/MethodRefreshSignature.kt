package renvonia.index

/**
 * Method identity and parameter shape used during refresh.
 */
data class MethodRefreshSignature(
    val id: Long,
    val name: String,
    val ownerTypeId: Long?,
    val requiredParams: Int,
    val totalParams: Int,
    val hasVarargs: Boolean,
)
