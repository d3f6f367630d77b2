package renvonia.resolve

/**
 * Counters collected over one resolve pass.
 *
 * The first four buckets mirror the [renvonia.api.MatchKind] taxonomy; every recorded
 * decision lands in exactly one of them:
 * - [full] + [ambiguous] + [unresolved] + [unsupported] == total recorded decisions
 *
 * Type-inference fields:
 * - [inferred], [inferredByReceiver], [inferredByArgTypes] — refs resolved by inference
 * - [typeInferenceEligible] — decisions whose inference outcome was marked eligible
 * - [ambiguityAfterReceiver] — receiver filtering still left more than one candidate
 * - [ambiguityAfterArity] — arity filtering still left more than one candidate
 *
 * Compiler field:
 * - [compilerResolved] — refs resolved with [renvonia.api.MatchKind.FULL_COMPILER]; these are
 *   also counted in [full].
 */
data class CallResolveStats(
    val full: Int,
    val ambiguous: Int,
    val unresolved: Int,
    val unsupported: Int,
    val inferred: Int = 0,
    val inferredByReceiver: Int = 0,
    val inferredByArgTypes: Int = 0,
    val typeInferenceEligible: Int = 0,
    val ambiguityAfterReceiver: Int = 0,
    val ambiguityAfterArity: Int = 0,
    /** Refs whose resolution kind is MatchKind.FULL_COMPILER. */
    val compilerResolved: Int = 0,
)
