package renvonia.api

/**
 * One syntactic *part* of a type declaration: the body of one
 * `partial class Foo` in one file, or the single declaration of a non-partial
 * type.
 */
data class TypePart(
    val id: Long,
    /** The type this part declares. */
    val typeId: Long,
    val fileId: Long,
    /** The part's declaration span. */
    val declRange: Range,
    /** The span of the declared simple name within this part's header. */
    val nameRange: Range,
    /** Super types as written on this part. */
    val supers: List<SuperRef>,
    /** This part carries a `partial` modifier. */
    val isPartial: Boolean,
)
