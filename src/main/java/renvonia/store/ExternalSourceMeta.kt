/*
 * Immutable record tying a numeric id to a source's kind, path and fingerprint.
 */
package renvonia.store

data class ExternalSourceMeta(
    val id: Long,
    val sourceKind: String,
    val sourcePath: String,
    val fingerprint: String,
)
