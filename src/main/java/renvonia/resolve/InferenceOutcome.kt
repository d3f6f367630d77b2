/*
 * Holds one inference result: a nullable target method id, two boolean flags, and the receiver and
 * arity candidate counts.
 */
package renvonia.resolve

internal data class InferenceOutcome(
    val targetMethodId: Long?,
    val inferredByArgTypes: Boolean,
    val typeInferenceEligible: Boolean,
    val receiverCandidateCount: Int,
    val arityCandidateCount: Int,
)
