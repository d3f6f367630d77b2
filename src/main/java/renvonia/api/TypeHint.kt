/*
 * Describes a type recursively through args and intersectionConstituents, and by default takes its
 * kind from whichever of primitive, genericParamName or fqn is set.
 */
package renvonia.api

data class TypeHint(
    val fqn: String? = null,
    val genericArity: Int = 0,
    val primitive: PrimitiveKind? = null,
    val genericParamName: String? = null,
    val genericParamIndex: Int? = null,
    val args: List<TypeHint> = emptyList(),
    val intersectionConstituents: List<TypeHint> = emptyList(),
    val isNullable: Boolean = false,
    val arrayRanks: List<Int> = emptyList(),
    val kind: TypeHintKind = when {
        /**
         * The checks run in this order, so a hint with both primitive and fqn set is PRIMITIVE,
         * and one with none of the three set is UNKNOWN.
         */
        primitive != null -> TypeHintKind.PRIMITIVE
        genericParamName != null -> TypeHintKind.TYPE_PARAMETER
        fqn != null -> TypeHintKind.NAMED
        else -> TypeHintKind.UNKNOWN
    },
) {
    // Counts ranks rather than summing them, so arrayRanks [1, 2] gives a depth of 2.
    val arrayDepth: Int
        get() = arrayRanks.size
}
