package renvonia.store

/**
 * Immutable snapshot of an external artifact record.
 */
data class ExternalArtifact(
    val id: Long,
    val kind: ExternalArtifactKind,
    val langFamily: ExternalLangFamily,
    val path: String,
    val fingerprint: String,
)
