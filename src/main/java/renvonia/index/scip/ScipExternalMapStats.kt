/*
 * Counters for one mapping run, one field per outcome (parsed, mapped, stubbed, ambiguous,
 * unsupported and so on), each defaulting to zero.
 */
package renvonia.index.scip

/**
 * Per-run counters.
 */
data class ScipExternalMapStats(
    val parsed: Int = 0,
    val unparseable: Int = 0,
    val unsupportedLangFamily: Int = 0,
    val noColocatedRef: Int = 0,
    val mappedExistingType: Int = 0,
    val mappedExistingMethod: Int = 0,
    val mappedExistingProperty: Int = 0,
    val stubbedType: Int = 0,
    val stubbedMethod: Int = 0,
    val stubbedProperty: Int = 0,
    val unsupportedFieldAccess: Int = 0,
    val unsupportedTerminalDescriptor: Int = 0,
    val ambiguousMultipleCandidates: Int = 0,
    val ambiguousColocatedRefs: Int = 0,
    val propertyAccessorMissingDirection: Int = 0,
    val ctorMapped: Int = 0,
    val mappedExistingTypeByFqnFallback: Int = 0,
    /** Stub-index key collisions. */
    val stubIndexKeyCollision: Int = 0,
) {
    companion object {
        /**
         * Every counter at zero; since all fields are val, changing a count means a new instance,
         * for example via copy.
         */
        val ZERO = ScipExternalMapStats()
    }
}
