package renvonia.api

/**
 * A single method declaration extracted from source.
 */
data class MethodDecl(
    val id: Long,
    val lang: Lang,
    val fqn: String,
    val name: String,
    /** Id of the enclosing type, or null when the method has none. */
    val ownerTypeId: Long?,
    /**
     * Fqn of the enclosing class/interface/object.
     */
    val ownerTypeFqn: String,
    val module: String,
    val fileId: Long,
    val declRange: Range,
    val nameRange: Range,
    val bodyRange: Range?,
    val sig: MethodSig,
    val typeSig: MethodTypeSig? = null,
    val propertyAccessorDirection: PropertyAccessorDirection? = null,
)
