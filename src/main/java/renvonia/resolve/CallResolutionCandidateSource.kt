/*
 * Collects the methods a source reference could resolve to, as CallResolver extensions over the
 * store's packed id indexes, the resolution repository and several memo caches.
 * sourceCandidatesInternal is the entry point: a constructor call first tries delegation targets,
 * then constructors of types with the callee's simple name, then methods by that name, while any
 * other ref tries methods by name and falls back to constructors only when it looks like a
 * constructor call. Name and constructor lookups are memoized in the session, keyed by name,
 * arity, ref kind and caller family or by module and import hints. Per-type constructor ids and
 * per-file import hints use caches reached through the resolver.
 */
package renvonia.resolve

import renvonia.api.MethodDecl
import renvonia.api.PropertyAccessorDirection
import renvonia.api.Ref
import renvonia.api.RefKind

internal fun CallResolver.candidateCallerIdsForTargetMethodInternal(targetMethodId: Long): List<Long> {
    // An id with no known method yields an empty list instead of failing.
    val target = methodById(targetMethodId) ?: return emptyList()
    return candidateCallerIdsForTargetInternal(target)
}

internal fun CallResolver.candidateCallerIdsForTargetInternal(targetMethod: MethodDecl): List<Long> {
    return resolutionRepository.candidateCallerIdsForTarget(targetMethod)
}

internal fun CallResolver.importHintsForFileInternal(fileId: Long): Map<String, Set<String>> {
    // computeIfAbsent asks the repository only once per file id; later calls return the stored
    // map.
    return importHintsByFileCache.computeIfAbsent(fileId) {
        resolutionRepository.importHintsForFile(fileId)
    }
}

internal fun CallResolver.constructorIdsByTypeSimpleNameInternal(simpleName: String): LongArray {
    return constructorIdsByTypeSimpleNameCache.computeIfAbsent(simpleName) {
        // Gathers constructors from every type that shares the simple name; distinct plus sorted
        // gives ascending, duplicate-free ids whatever order the types come in.
        store.getPackedLong(store.typeIdsBySimpleName, simpleName)
            .asSequence()
            .flatMap { ownerTypeId -> constructorIdsByOwnerTypeIdInternal(ownerTypeId).asSequence() }
            .distinct()
            .sorted()
            .toList()
            .toLongArray()
    }
}

internal fun CallResolver.constructorIdsByOwnerTypeIdInternal(ownerTypeId: Long): LongArray {
    return constructorIdsByOwnerTypeIdCache.computeIfAbsent(ownerTypeId) {
        // Constructors are picked out of the owner's hot methods by the name "<init>".
        store.hotMethodsByOwnerTypeId(ownerTypeId)
            .asSequence()
            .filter { it.name == "<init>" }
            .map { it.id }
            .distinct()
            .sorted()
            .toList()
            .toLongArray()
    }
}

internal fun CallResolver.sourceCandidatesInternal(context: ResolutionContext): List<MethodDecl> {
    val ref = context.request.ref
    return if (ref.kind == RefKind.CTOR_CALL) {
        val delegationCandidates = resolveConstructorDelegationCandidates(ref, context.request.callerMethod) {
            constructorIdsByOwnerTypeIdInternal(it)
        }
        when {
            delegationCandidates.isNotEmpty() -> delegationCandidates
            // A delegation ref that found no target yields nothing and never falls through to
            // simple-name lookup.
            isConstructorDelegationRef(ref) -> emptyList()
            else -> constructorMethodsBySimpleNameInternal(context, ref.calleeName).ifEmpty {
                methodsNamedInternal(context, ref.calleeName)
            }
        }
    } else {
        // For non-constructor refs a name match always wins; the constructor fallback runs only
        // when no method by that name survives filtering.
        val namedCandidates = methodsNamedInternal(context, ref.calleeName)
        if (namedCandidates.isNotEmpty()) {
            namedCandidates
        } else if (looksLikeConstructorCall(ref)) {
            constructorMethodsBySimpleNameInternal(context, ref.calleeName)
        } else {
            emptyList()
        }
    }
}

internal fun CallResolver.methodsNamedInternal(context: ResolutionContext, name: String): List<MethodDecl> {
    val request = context.request
    val lookupKey = CandidateLookupKey(name, request.ref.argCount, request.ref.kind, request.callerFamily)
    // The cache holds the unfiltered list, and the key has no accessor direction, so refs that
    // differ only in direction share one entry and each is filtered on return.
    context.session.namedMethodCandidatesCache[lookupKey]?.let { cached ->
        return filteredForPropertyAccessor(cached, context.request.ref)
    }
    // An unknown name gives an empty list, which is still cached. Arity buckets come before
    // whole-name lists, and distinct keeps first occurrences, so exact-arity ids lead the result.
    val candidates = store.nameId(name)
        ?.let { nameId ->
            val byName = store.getPackedLong(store.methodIdsByNameId, nameId)
            val arityIndexed = methodIdsByArityInternal(nameId, request.ref.argCount, external = false)
            val externalByName = store.getPackedLong(store.extMethodIdsByNameId, nameId)
            val externalArityIndexed = methodIdsByArityInternal(nameId, request.ref.argCount, external = true)
            (arityIndexed + byName + externalArityIndexed + externalByName)
                .distinct()
                .mapNotNull { context.session.method(it) }
        }.orEmpty()
    context.session.namedMethodCandidatesCache.put(lookupKey, candidates)
    return filteredForPropertyAccessor(candidates, context.request.ref)
}

// Combines the exact-arity bucket with the arity-independent bucket stored under -1.
private fun CallResolver.methodIdsByArityInternal(
    nameId: Long,
    argCount: Int,
    external: Boolean,
): LongArray {
    // A negative argCount skips the arity buckets, leaving only the whole-name lists. With
    // argCount 2, buckets (nameId, 2) and (nameId, -1) are read.
    if (argCount < 0) return LongArray(0)
    val index = if (external) {
        store.extMethodIdsByNameIdArityBucket
    } else {
        store.methodIdsByNameIdArityBucket
    }
    return store.getPackedLong(index, store.arityBucketKey(nameId, argCount)) +
        store.getPackedLong(index, store.arityBucketKey(nameId, -1))
}

private fun CallResolver.filteredForPropertyAccessor(
    candidates: List<MethodDecl>,
    ref: Ref,
): List<MethodDecl> {
    val accessorDirection = ref.propertyAccessorDirection
    if (accessorDirection == null) {
        // A plain call only matches candidates that are not property accessors.
        return candidates.filter { candidate -> candidate.propertyAccessorDirection == null }
    }
    // An accessor ref matches a candidate with the same direction, or an external method
    // registered as that accessor of a property on its owner type.
    return candidates.filter { candidate ->
        candidate.propertyAccessorDirection == accessorDirection ||
            isLegacyExternalPropertyAccessor(candidate.id, accessorDirection)
    }
}

private fun CallResolver.isLegacyExternalPropertyAccessor(
    methodId: Long,
    direction: PropertyAccessorDirection,
): Boolean {
    // Ids that are not external methods are never treated as legacy accessors.
    val method = store.getExternalMethodCore(methodId) ?: return false
    return store.getPackedLong(store.extPropertyIdsByOwnerTypeId, method.ownerTypeId).any { propertyId ->
        val accessors = store.getExternalPropertyAccessors(propertyId)
        when (direction) {
            PropertyAccessorDirection.GETTER -> accessors?.getterMethodId == methodId
            else -> accessors?.setterMethodId == methodId
        }
    }
}

internal fun CallResolver.constructorMethodsBySimpleNameInternal(
    context: ResolutionContext,
    simpleName: String,
): List<MethodDecl> {
    val request = context.request
    val callerModule = request.callerModule
    // The caller file's import hints for this simple name are part of the cache key, since they
    // change which external types qualify.
    val importHints = request.fileImportHints[simpleName].orEmpty()
    val cacheKey = ConstructorCandidateLookupKey(
        simpleName = simpleName,
        callerModule = callerModule,
        importHints = importHints,
        argCount = request.ref.argCount,
    )
    context.session.constructorCandidatesBySimpleNameCache[cacheKey]?.let { return it }

    val localConstructors = constructorIdsByTypeSimpleNameInternal(simpleName)
        .asSequence()
        .mapNotNull { constructorId -> context.session.method(constructorId) }
        .toList()

    // Fully qualified names chosen from the caller's module and hints are mapped to external type
    // ids.
    val candidateTypeIds = typeLookupIndex.typeCandidates(simpleName, callerModule, importHints)
        .asSequence()
        .flatMap { fqn -> store.externalTypeIdsForFqn(fqn).asSequence() }
        .toSet()
    val externalConstructors = if (candidateTypeIds.isEmpty()) {
        emptyList()
    } else {
        // With no "<init>" name id, only local constructors can qualify, and they are cached
        // before the early return.
        val constructorNameId = store.nameId("<init>") ?: return localConstructors.distinctBy { it.id }
            .sortedBy { it.id }
            .also { context.session.constructorCandidatesBySimpleNameCache[cacheKey] = it }
        val byName = store.getPackedLong(store.extMethodIdsByNameId, constructorNameId)
        val byArity = methodIdsByArityInternal(constructorNameId, request.ref.argCount, external = true)
        (byArity + byName)
            .distinct()
            .mapNotNull { constructorId -> context.session.method(constructorId) }
            .filter { method -> method.ownerTypeId in candidateTypeIds }
    }

    // Local and external constructors are merged, made unique by id and ordered by ascending id.
    val resolved = (localConstructors + externalConstructors)
        .distinctBy { it.id }
        .sortedBy { it.id }
    context.session.constructorCandidatesBySimpleNameCache[cacheKey] = resolved
    return resolved
}
