package renvonia.api

/**
 * One *logical* type, which may be made up of several [TypePart]s.
 */
data class TypeSymbol(
    val id: Long,
    val lang: Lang,
    /** The type's fully qualified name. */
    val fqn: String,
    val simpleName: String,
    val module: String,
    val kind: TypeKind,
)
