package renvonia.resolve

import renvonia.api.MatchKind

/**
 * Aggregates per-decision outcomes into [CallResolveStats] counters.
 *
 * - `full` / `ambiguous` / `unresolved` / `unsupported` from [ResolutionDecision.resolvedRef].resolution.kind
 * - `typeInferenceEligible`, `ambiguityAfterReceiver`, `ambiguityAfterArity` from [ResolutionDecision.inferenceOutcome]
 * - `inferred` / `inferredByReceiver` / `inferredByArgTypes` are always reported as 0
 * - `compilerResolved` — incremented for every decision whose [ResolutionDecision.resolvedRef]
 *   resolution carries [renvonia.api.MatchKind.FULL_COMPILER]
 */
internal class CallResolveStatsAccumulator {
  private var full = 0
  private var ambiguous = 0
  private var unresolved = 0
  private var unsupported = 0

  private var typeInferenceEligible = 0
  private var ambiguityAfterReceiver = 0
  private var ambiguityAfterArity = 0

  // Refs resolved by the compiler; also counted in full.
  private var compilerResolved = 0

  fun record(decision: ResolutionDecision) {
    val outcome = decision.inferenceOutcome
    // Inference counters are independent of the match kind; a null outcome leaves all three
    // unchanged.
    if (outcome?.typeInferenceEligible == true) typeInferenceEligible++
    if (outcome != null && outcome.receiverCandidateCount > 1) ambiguityAfterReceiver++
    if (outcome != null && outcome.arityCandidateCount > 1) ambiguityAfterArity++

    when (decision.resolvedRef.resolution.kind) {
      // Every decision lands in exactly one of the four buckets, so full + ambiguous + unresolved
      // + unsupported equals the number of record calls.
      MatchKind.AMBIGUOUS -> ambiguous++
      MatchKind.UNRESOLVED -> unresolved++
      MatchKind.UNSUPPORTED_KIND -> unsupported++
      MatchKind.FULL_COMPILER -> {
        // Any kind not listed explicitly, including FULL_COMPILER, counts as full; a new MatchKind
        // therefore lands in full unless it gets its own branch.
        full++
        compilerResolved++
      }
      else -> full++
    }
  }

  /**
   * The inferred fields keep their default of 0. Counters keep growing, so later snapshots include
   * earlier decisions.
   */
  fun snapshot(): CallResolveStats =
    CallResolveStats(
      full = full,
      ambiguous = ambiguous,
      unresolved = unresolved,
      unsupported = unsupported,
      typeInferenceEligible = typeInferenceEligible,
      ambiguityAfterReceiver = ambiguityAfterReceiver,
      ambiguityAfterArity = ambiguityAfterArity,
      compilerResolved = compilerResolved,
    )
}
