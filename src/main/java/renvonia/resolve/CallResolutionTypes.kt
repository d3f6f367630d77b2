/*
 * Lets CallResolveStats values be summed field by field with `+`, and supplies a starting value
 * whose four required counters are zero.
 */
package renvonia.resolve

/**
 * Each counter is added separately, so results from separate resolution passes can be combined.
 */
operator fun CallResolveStats.plus(other: CallResolveStats): CallResolveStats =
    CallResolveStats(
        full = full + other.full,
        ambiguous = ambiguous + other.ambiguous,
        unresolved = unresolved + other.unresolved,
        unsupported = unsupported + other.unsupported,
        inferred = inferred + other.inferred,
        inferredByReceiver = inferredByReceiver + other.inferredByReceiver,
        inferredByArgTypes = inferredByArgTypes + other.inferredByArgTypes,
        typeInferenceEligible = typeInferenceEligible + other.typeInferenceEligible,
        ambiguityAfterReceiver = ambiguityAfterReceiver + other.ambiguityAfterReceiver,
        ambiguityAfterArity = ambiguityAfterArity + other.ambiguityAfterArity,
        compilerResolved = compilerResolved + other.compilerResolved
    )

/**
 * This is the starting value for summing stats, for example with fold; any counters not listed
 * take CallResolveStats' own defaults.
 */
val ZERO_CALL_RESOLVE_STATS = CallResolveStats(
    full = 0,
    ambiguous = 0,
    unresolved = 0,
    unsupported = 0
)
