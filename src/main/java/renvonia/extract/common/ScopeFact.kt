package renvonia.extract.common

import renvonia.api.Range

/**
 * Records one scope with its optional parent scope, kind, range, optional owners and node type.
 */
data class ScopeFact(
    val scopeId: Long,
    val parentScopeId: Long?,
    val kind: ScopeKind,
    val range: Range,
    val ownerTypeId: Long?,
    val ownerMethodId: Long?,
    val nodeType: String,
)
