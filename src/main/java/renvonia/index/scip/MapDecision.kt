/*
 * Sealed mapper result: match an existing id, stub an owner and member, or skip with a reason.
 */
package renvonia.index.scip

/** Bounded mapper outcome. */
sealed class MapDecision {
    data class MatchExisting(val targetId: Long, val kind: ScipMemberKind) : MapDecision()
    data class Stub(val owner: ScipOwnerResolution, val member: ScipMemberStubSpec) : MapDecision()
    data class Skip(val reason: ScipSkipReason) : MapDecision()
}
