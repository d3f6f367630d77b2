/*
 * Records what is known about one call argument: unknown, a null literal, a primitive or a nominal
 * type. The companion factories set only the fields their kind uses.
 */
package renvonia.api

/**
 * Minimal, best-effort argument type hint.
 *
 * Carries an optional confidence taken from the edge type where applicable.
 */
data class ArgTypeHint(
    val kind: ArgTypeHintKind,
    val primitive: PrimitiveKind? = null,
    val type: TypeHint? = null,
    val confidence: EdgeType? = null
) {
    fun isUnknown(): Boolean = kind == ArgTypeHintKind.UNKNOWN

    companion object {
        val UNKNOWN: ArgTypeHint = ArgTypeHint(kind = ArgTypeHintKind.UNKNOWN)
        val NULL_LITERAL: ArgTypeHint = ArgTypeHint(kind = ArgTypeHintKind.NULL_LITERAL)

        fun primitive(kind: PrimitiveKind): ArgTypeHint = ArgTypeHint(kind = ArgTypeHintKind.PRIMITIVE, primitive = kind)

        /**
         * Only this factory sets a confidence; the other factories leave it null.
         */
        fun nominal(
            type: TypeHint,
            confidence: EdgeType
        ): ArgTypeHint = ArgTypeHint(kind = ArgTypeHintKind.NOMINAL, type = type, confidence = confidence)
    }
}
