/*
 * Carries the candidate set from one stage, plus an optional resolved reference.
 */
package renvonia.resolve

import renvonia.api.Ref

internal data class StageResult(
    val candidateSet: CandidateSet,
    val resolvedRef: Ref? = null
)
