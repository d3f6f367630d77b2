/*
 * Holds a resolved Ref, with an optional InferenceOutcome that defaults to null.
 */
package renvonia.resolve

import renvonia.api.Ref

internal data class ResolutionDecision(
    val resolvedRef: Ref,
    val inferenceOutcome: InferenceOutcome? = null,
)
