package renvonia.store

/**
 * Durable cache status for one caller's ref-id resolution table.
 */
data class CachedCallerResolutionStatus(
    val callerMethodId: Long,
    val preferInferred: Boolean,
    val graphEpoch: String,
    val resolverVersion: String,
    val refSignatureHash: String,
    val computedAtEpochMs: Long,
)
