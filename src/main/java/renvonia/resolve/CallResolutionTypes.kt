package renvonia.resolve

/**
 * Summary of a resolve pass.
 */
data class CallResolveStats(
    val refsScanned: Int,
    val zeroCandidateRefs: Int,
    val singleCandidateRefs: Int,
    val multiCandidateRefs: Int,
    val staticExactHits: Int,
    val importHintFallbackHits: Int,
    val jsRuntimeNameFallbackHits: Int,
    val dynamicDispatchHits: Int,
    val edgesCalls: Int,
    val edgesImpl: Int,
    val edgesWritten: Int
) {
    /**
     * Adds every counter field by field, so stats from separate passes or batches can be summed.
     */
    operator fun plus(other: CallResolveStats): CallResolveStats =
        CallResolveStats(
            refsScanned = refsScanned + other.refsScanned,
            zeroCandidateRefs = zeroCandidateRefs + other.zeroCandidateRefs,
            singleCandidateRefs = singleCandidateRefs + other.singleCandidateRefs,
            multiCandidateRefs = multiCandidateRefs + other.multiCandidateRefs,
            staticExactHits = staticExactHits + other.staticExactHits,
            importHintFallbackHits = importHintFallbackHits + other.importHintFallbackHits,
            jsRuntimeNameFallbackHits = jsRuntimeNameFallbackHits + other.jsRuntimeNameFallbackHits,
            dynamicDispatchHits = dynamicDispatchHits + other.dynamicDispatchHits,
            edgesCalls = edgesCalls + other.edgesCalls,
            edgesImpl = edgesImpl + other.edgesImpl,
            edgesWritten = edgesWritten + other.edgesWritten
        )
}

/**
 * Identity for plus, with every counter zero, used as the starting value when summing stats from
 * several passes.
 */
val ZERO_CALL_RESOLVE_STATS = CallResolveStats(
    refsScanned = 0,
    zeroCandidateRefs = 0,
    singleCandidateRefs = 0,
    multiCandidateRefs = 0,
    staticExactHits = 0,
    importHintFallbackHits = 0,
    jsRuntimeNameFallbackHits = 0,
    dynamicDispatchHits = 0,
    edgesCalls = 0,
    edgesImpl = 0,
    edgesWritten = 0
)
