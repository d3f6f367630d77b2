package renvonia.resolve

import renvonia.api.MatchKind
import renvonia.api.MethodDecl

/** Mutable set of method-declaration candidates together with their match tier. */
internal class CandidateSet(
    var candidates: List<MethodDecl>,
    var tierKind: MatchKind,
    /** -1 when no count has been recorded. */
    var preNamedCandidateCount: Int = -1,
)
