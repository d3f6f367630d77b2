/*
 * Builds the resolution attached to call references and judges whether an unresolved call probably
 * targets a method from an external library. isExternalMethodLikely takes one of two paths. With
 * receiver types, it maps each receiver to external owner type ids through the internal and then
 * external supertype hierarchies, and checks the owner, name and arity index. Without receivers,
 * it gathers methods by name and arity buckets and keeps them only if the owner comes from the
 * caller's language ecosystem. unresolvedRef consumes that signal to update counters, and both
 * hierarchy walks memoize into caches held on CallResolver.
 */
package renvonia.resolve

import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.Resolution
import renvonia.store.ExternalLangFamily
import java.util.ArrayDeque
import java.util.LinkedHashSet

/**
 * The candidate list holds only the chosen method id, while preNamedCandidateCount and
 * debugRankBucket pass through unchanged.
 */
internal fun chosenRef(
    ref: Ref,
    chosen: MethodDecl,
    matchKind: MatchKind,
    preNamedCandidateCount: Int,
    debugRankBucket: Int
): Ref = ref.copy(
    resolution = Resolution(
        kind = matchKind,
        chosenMethodId = chosen.id,
        candidateMethodIds = longArrayOf(chosen.id),
        preNamedCandidateCount = preNamedCandidateCount,
        debugRankBucket = debugRankBucket
    )
)

internal fun CallResolver.unresolvedRef(
    ref: Ref,
    debugRankBucket: Int,
    externalSignal: ExternalPresenceSignal,
    candidateMethodIds: LongArray = LongArray(0)
): Ref {
    // In signals built by isExternalMethodLikely, ownerAware is true only when likely is, so the
    // owner-dominated count stays within the external-dominated count.
    if (externalSignal.likely) {
        externalDominatedUnresolvedCounter.incrementAndGet()
        if (externalSignal.ownerAware) {
            externalOwnerDominatedUnresolvedCounter.incrementAndGet()
        }
    }
    return ref.copy(
        resolution = Resolution(
            kind = MatchKind.UNRESOLVED,
            chosenMethodId = null,
            candidateMethodIds = candidateMethodIds,
            debugRankBucket = debugRankBucket
        )
    )
}

internal fun CallResolver.isExternalMethodLikely(
    ref: Ref,
    callerMethod: MethodDecl?,
    receiverTypeFqns: Set<String>
): ExternalPresenceSignal {
    externalMethodPresenceChecksCounter.incrementAndGet()
    // An empty external store, or a callee name absent from the store's name table, short-circuits
    // to not likely.
    if (store.extMethodCoreById.isEmpty()) {
        return ExternalPresenceSignal(likely = false, ownerAware = false)
    }
    val nameId = store.nameId(ref.calleeName) ?: return ExternalPresenceSignal(likely = false, ownerAware = false)
    if (receiverTypeFqns.isNotEmpty()) {
        // A negative argCount on the receiver path means arity is unknown, and the check gives up
        // instead of trying owner keys.
        if (ref.argCount < 0) {
            return ExternalPresenceSignal(likely = false, ownerAware = false)
        }
        // The owner ids from all receiver types are unioned, so a match through any one receiver
        // counts.
        val ownerTypeIds = receiverTypeFqns.asSequence()
            .flatMap { externalOwnerTypeIdsForReceiverInternal(it).asSequence() }
            .toSet()
        if (ownerTypeIds.isEmpty()) {
            return ExternalPresenceSignal(likely = false, ownerAware = false)
        }
        // An arity of -1 selects the vararg bucket.
        val ownerMatched = ownerTypeIds.any { ownerTypeId ->
            val exact = store.getPackedLong(
                store.extMethodIdsByOwnerTypeAndNameIdArity,
                store.extOwnerNameArityKey(ownerTypeId, nameId, ref.argCount)
            )
            exact.isNotEmpty() || store.getPackedLong(
                store.extMethodIdsByOwnerTypeAndNameIdArity,
                store.extOwnerNameArityKey(ownerTypeId, nameId, -1)
            ).isNotEmpty()
        }
        // Both flags are set together here, so a receiver-based match is reported as owner-aware.
        return ExternalPresenceSignal(likely = ownerMatched, ownerAware = ownerMatched)
    }
    val byName = store.getPackedLong(store.extMethodIdsByNameId, nameId)
    // The arity buckets are only consulted for a known, non-negative argCount.
    val byArity = if (ref.argCount >= 0) {
        store.getPackedLong(store.extMethodIdsByNameIdArityBucket, store.arityBucketKey(nameId, ref.argCount))
    } else LongArray(0)
    val byVararg = if (ref.argCount >= 0) {
        store.getPackedLong(store.extMethodIdsByNameIdArityBucket, store.arityBucketKey(nameId, -1))
    } else LongArray(0)
    val candidateIds = (byArity + byVararg + byName).distinct()
    if (candidateIds.isEmpty()) {
        return ExternalPresenceSignal(likely = false, ownerAware = false)
    }
    // When there is no caller method the ref's own language decides. JVM callers match JVM owners,
    // CSHARP matches DOTNET and ECMA matches NPM, and a missing method or owner core counts as no
    // match.
    val callerFamily = languageFamily(callerMethod?.lang ?: ref.lang)
    val matched = candidateIds.any { methodId ->
        val method = store.getExternalMethodCore(methodId) ?: return@any false
        val owner = store.getExternalTypeCore(method.ownerTypeId) ?: return@any false
        when (callerFamily) {
            LangFamily.JVM -> owner.langFamily == ExternalLangFamily.JVM
            LangFamily.CSHARP -> owner.langFamily == ExternalLangFamily.DOTNET
            LangFamily.ECMA -> owner.langFamily == ExternalLangFamily.NPM
        }
    }
    return ExternalPresenceSignal(likely = matched, ownerAware = false)
}

/**
 * Canonicalizes the FQN first, and an unknown type returns empty without caching. Otherwise it
 * walks breadth-first up the internal type hierarchy, collecting external ids for every ancestor,
 * and caches the set per canonical FQN.
 */
internal fun CallResolver.externalOwnerTypeIdsForReceiverInternal(receiverTypeFqn: String): Set<Long> {
    val canonical = typeLookupIndex.canonicalTypeFqn(receiverTypeFqn) ?: return emptySet()
    return externalOwnerTypeIdsByReceiverFqnCache.computeIfAbsent(canonical) { rootType ->
        val ownerTypeIds = LinkedHashSet<Long>()
        val visitedTypes = LinkedHashSet<String>()
        val queue = ArrayDeque<String>()
        queue.add(rootType)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // The visited check guards against diamonds and cycles in the parent graph.
            if (!visitedTypes.add(current)) continue
            val currentTypeIds = store.externalTypeIdsForFqn(current)
            // Each external type id for this FQN is widened to include its external supertypes.
            currentTypeIds.forEach { rootTypeId -> ownerTypeIds.addAll(externalTypeFamilyIds(rootTypeId)) }
            val parents = typeHierarchyIndex.directParentTypeFqns(current)
            parents.forEach { parent ->
                if (!visitedTypes.contains(parent)) {
                    queue.add(parent)
                }
            }
        }
        ownerTypeIds
    }
}

/**
 * Returns the root id plus every external supertype reachable through extSuperTypeIdsByTypeId,
 * cached per root id.
 */
private fun CallResolver.externalTypeFamilyIds(rootTypeId: Long): Set<Long> {
    return externalTypeFamilyIdsCache.computeIfAbsent(rootTypeId) {
        val seen = LinkedHashSet<Long>()
        val queue = ArrayDeque<Long>()
        queue.add(rootTypeId)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // A parent can be queued twice before it is dequeued, so duplicates are dropped here
            // as well.
            if (!seen.add(current)) continue
            val parents = store.getPackedLong(store.extSuperTypeIdsByTypeId, current)
            parents.forEach { parentTypeId ->
                if (!seen.contains(parentTypeId)) {
                    queue.add(parentTypeId)
                }
            }
        }
        seen
    }
}
