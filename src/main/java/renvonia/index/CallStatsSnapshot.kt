/*
 * Immutable set of call-resolution counters; ZERO, with every count at zero, is what the
 * derived-state code persists after clearing resolution state.
 */
package renvonia.index

data class CallStatsSnapshot(
    val full: Long,
    val ambiguous: Long,
    val unresolved: Long,
    val unsupported: Long,
    val inferred: Long,
    val inferredByReceiver: Long,
    val inferredByArgTypes: Long,
    val typeInferenceEligible: Long,
    val ambiguityAfterReceiver: Long,
    val ambiguityAfterArity: Long,
    val compilerResolved: Long = 0,
) {
    companion object {
        val ZERO = CallStatsSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }
}
