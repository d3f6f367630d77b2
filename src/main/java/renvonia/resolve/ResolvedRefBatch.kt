package renvonia.resolve

import renvonia.api.Ref

/**
 * Small in-memory handoff contract keeps ordered resolved refs and aggregate stats together
 * without exposing a public DTO outside resolve implementation.
 */
internal data class ResolvedRefBatch(
    val refs: List<Ref>,
    val stats: CallResolveStats,
)
