/*
 * Counts mapper outcomes in plain Int fields that start at zero and are incremented in place;
 * toImmutable then snapshots the current values into ScipExternalMapStats.
 */
package renvonia.index.scip

/** Mutable accumulator the mapper bumps; frozen into ScipExternalMapStats at the end. */
internal class MutableScipExternalMapStats {
    var parsed = 0
    var unparseable = 0
    var unsupportedLangFamily = 0
    var noColocatedRef = 0
    var mappedExistingType = 0
    var mappedExistingMethod = 0
    var mappedExistingProperty = 0
    var stubbedType = 0
    var stubbedMethod = 0
    var stubbedProperty = 0
    var unsupportedFieldAccess = 0
    var unsupportedTerminalDescriptor = 0
    var ambiguousMultipleCandidates = 0
    var ambiguousColocatedRefs = 0
    var propertyAccessorMissingDirection = 0
    var ctorMapped = 0
    var mappedExistingTypeByFqnFallback = 0
    var stubIndexKeyCollision = 0

    /**
     * Arguments are passed by position, so their order must match the ScipExternalMapStats
     * constructor's parameters; since every value is an Int, a mismatch would compile and silently
     * swap counts.
     */
    fun toImmutable(): ScipExternalMapStats = ScipExternalMapStats(
        parsed, unparseable, unsupportedLangFamily, noColocatedRef,
        mappedExistingType, mappedExistingMethod, mappedExistingProperty,
        stubbedType, stubbedMethod, stubbedProperty,
        unsupportedFieldAccess, unsupportedTerminalDescriptor, ambiguousMultipleCandidates, ambiguousColocatedRefs,
        propertyAccessorMissingDirection, ctorMapped, mappedExistingTypeByFqnFallback, stubIndexKeyCollision,
    )
}
