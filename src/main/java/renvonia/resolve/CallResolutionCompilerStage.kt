/*
 * Resolves a raw reference using a stored compiler resolution, returning null when no target
 * declaration id is recorded or that id has no method.
 */
package renvonia.resolve

import renvonia.api.MatchKind
import renvonia.api.Ref
import renvonia.store.RawRef
import renvonia.store.toUnresolvedRef

internal fun CallResolver.resolveCompilerStageInternal(rawRef: RawRef): Ref? {
    val compilerResolution = store.getCompilerResolution(rawRef) ?: return null
    val targetDeclId = compilerResolution.targetDeclId ?: return null
    val chosen = methodById(targetDeclId) ?: return null
    // Counted only after every lookup has succeeded.
    compilerResolvedCounter.incrementAndGet()
    return chosenRef(rawRef.toUnresolvedRef(), chosen, MatchKind.FULL_COMPILER, preNamedCandidateCount = -1, debugRankBucket = 0)
}
