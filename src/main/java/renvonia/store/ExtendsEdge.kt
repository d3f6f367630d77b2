package renvonia.store

/**
 * One supertype declaration: the parent type's decl id and the
 * match kind that selected this row.
 */
data class ExtendsEdge(
    val parentTypeId: Long,
    val matchKindOrdinal: Int,
)
