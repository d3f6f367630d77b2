package renvonia.store

/**
 * Immutable snapshot of a build scope.
 */
data class BuildScope(
    val id: Long,
    val kind: BuildScopeKind,
    val langFamily: ExternalLangFamily?,
    val name: String,
    val parentScopeId: Long?,
    val metadata: Map<String, String> = emptyMap(),
)
