/*
 * Finds call candidates for calls made through a property or parameter whose declared type is
 * callable, using external (store-backed) type and property data. When a call's name matches a
 * property on a receiver type, the property's type, or each part of an intersection type, is
 * mapped to external types, and their "<call>" methods become the candidates. Receiver types for
 * value-name qualifiers are narrowed by following property types one segment at a time. For
 * TypeScript callbacks, the call that encloses each callback ref is resolved without saving the
 * result. The parameter types of the expected callback are then stored as inferred bindings in the
 * session.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MethodDecl
import renvonia.api.Range
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.TypeHint
import renvonia.store.RawRef

/**
 * Returns "<call>" methods of property types, so `handler()` on a receiver with a `handler`
 * property of callable type resolves to that type's call signature.
 */
internal fun CallResolver.externalCallablePropertyCandidatesInternal(
    context: ResolutionContext
): List<MethodDecl> {
    val ref = context.request.ref
    // Only plain calls qualify, and refs with a property accessor direction are excluded.
    if (ref.kind != RefKind.CALL || ref.propertyAccessorDirection != null) {
        return emptyList()
    }
    val receiverTypes = context.request.receiverContext.receiverTypeFqns
    if (receiverTypes.isEmpty()) {
        return emptyList()
    }

    // Chain: receiver FQN, then owner type ids, then property ids, then properties named like the
    // callee, then their declared types, then the FQNs of those types. The set removes duplicate
    // types reached through several owners.
    val candidateTypeFqns =
        receiverTypes.asSequence()
            .flatMap { externalOwnerTypeIdsForContextInternal(it, context).asSequence() }
            .flatMap { ownerTypeId ->
                store.getPackedLong(store.extPropertyIdsByOwnerTypeId, ownerTypeId).asSequence()
            }
            .mapNotNull { propertyId -> store.getExternalPropertyCore(propertyId) }
            .filter { property -> property.name == ref.calleeName }
            .mapNotNull { property -> store.getExternalPropertyTypeSig(property.id)?.type }
            .flatMap { type -> callableTypeFqns(type).asSequence() }
            .toSet()

    return candidateTypeFqns.asSequence()
        .flatMap { typeFqn -> store.externalTypeIdsForFqn(typeFqn).asSequence() }
        .flatMap { typeId -> externalCallMethods(typeId).asSequence() }
        .mapNotNull { context.session.method(it) }
        .toList()
        .let { filterCandidatesByLanguageFamily(ref, context.request.callerMethod, it) }
}

/**
 * Exact FQN lookup comes first. Only if it finds nothing are owners searched by simple name.
 */
private fun CallResolver.externalOwnerTypeIdsForContextInternal(
    receiverTypeFqn: String,
    context: ResolutionContext,
): Set<Long> {
    val direct = externalOwnerTypeIdsForReceiverInternal(receiverTypeFqn)
    if (direct.isNotEmpty()) return direct

    // For example, "mod:pkg.Outer.Inner" becomes "Inner": the text after the last colon, then
    // after the last dot.
    val simpleName = receiverTypeFqn.substringAfterLast(':').substringAfterLast('.').trim()
    if (simpleName.isBlank()) return emptySet()

    val callerModule = context.request.callerModule
    val importedCandidates =
        typeLookupIndex.typeCandidates(
            simpleName = simpleName,
            module = callerModule,
            imports = context.request.fileImportHints[simpleName].orEmpty(),
        )

    // Candidates from the caller's module and import hints are merged with every external type
    // that has the same simple name. Owners of all of them are kept.
    return (importedCandidates + store.externalTypeFqnsBySimpleName(simpleName))
        .asSequence()
        .flatMap { candidate -> externalOwnerTypeIdsForReceiverInternal(candidate).asSequence() }
        .toSet()
}

/**
 * Replaces the receiver types with the type reached by walking the qualifier. The walk starts from
 * an inferred binding of its first segment.
 */
internal fun CallResolver.contextualizeReceiverTypesInternal(
    ref: Ref,
    receiverContext: ReceiverCanonicalizationContext,
    inferredBindings: Map<String, TypeHint>,
): ReceiverCanonicalizationContext {
    if (receiverContext.receiverKind != ReceiverKind.VALUE_NAME || inferredBindings.isEmpty()) {
        return receiverContext
    }

    val qualifier =
        ref.qualifierText
            ?.trim()
            .orEmpty()
            .split('.')
            .filter(String::isNotBlank)
    // A trailing "!" is removed, so "cfg!.client" starts at the binding for "cfg".
    val rootSegment = qualifier.firstOrNull()?.removeSuffix("!") ?: return receiverContext
    val rootType = inferredBindings[rootSegment]?.fqn ?: return receiverContext

    var currentTypeFqns: Set<String> = setOf(rootType)
    // Each later segment replaces the current type set with the types of properties of that name.
    // For "cfg.client", the result is the type of `client` on cfg's type.
    for (segment in qualifier.drop(1)) {
        currentTypeFqns =
            currentTypeFqns.asSequence()
                .flatMap { receiverType ->
                    externalOwnerTypeIdsForReceiverInternal(receiverType).asSequence()
                }
                .flatMap { ownerId -> store.getPackedLong(store.extPropertyIdsByOwnerTypeId, ownerId).asSequence() }
                .mapNotNull(store::getExternalPropertyCore)
                .filter { property -> property.name == segment.removeSuffix("!") }
                .mapNotNull { property -> store.getExternalPropertyTypeSig(property.id)?.type?.fqn }
                .toSet()
        // If any segment resolves to nothing, the walk stops and the receiver context is returned
        // unchanged.
        if (currentTypeFqns.isEmpty()) {
            return receiverContext
        }
    }

    return receiverContext.copy(currentTypeFqns)
}

internal fun CallResolver.seedContextualCallbackBindingsInternal(
    callbackMethodId: Long,
    session: ResolutionSession,
) {
    val callback = session.method(callbackMethodId) ?: return
    if (callback.lang != Lang.TYPESCRIPT) {
        return
    }

    val bindings = linkedMapOf<String, TypeHint>()
    callbackRefsFor(callbackMethodId, callback.fileId).forEach { callbackRef ->
        val argumentIndex = callbackRef.hint?.argCount ?: return@forEach
        val enclosingCall = enclosingCallFor(callbackRef) ?: return@forEach
        // The enclosing call is resolved only to read its target, so nothing is persisted.
        val resolved = resolveCallsiteInternal(enclosingCall, session, persistResolvedRefs = false)
        val calleeMethodId =
            resolved.resolvedRef.resolution.chosenMethodId ?: resolved.resolvedRef.inferredMethodId ?: return@forEach
        val calleeType = session.method(calleeMethodId)?.typeSig ?: return@forEach
        val expectedCallbackType = calleeType.paramTypes?.getOrNull(argumentIndex) ?: return@forEach
        // Bindings are taken only when the expected type has exactly one callable signature.
        // Without a single signature, parameter positions would be ambiguous.
        val callbackSignature = callableSignatures(expectedCallbackType).singleOrNull() ?: return@forEach
        callbackSignature.sig.paramNames.forEachIndexed { index, paramName ->
            val paramType = callbackSignature.typeSig?.paramTypes?.getOrNull(index) ?: return@forEachIndexed
            val normalizedName = paramName?.trim()
            if (!normalizedName.isNullOrEmpty()) {
                // With putIfAbsent, the first call site that binds a name keeps it.
                bindings.putIfAbsent(normalizedName, paramType)
            }
        }
    }

    if (bindings.isNotEmpty()) {
        // Merged into any existing bindings for this callback, where these new values replace
        // earlier entries with the same name.
        session.inferredBindingsByCaller.getOrPut(callbackMethodId) { linkedMapOf() }.putAll(bindings)
    }
}

private fun CallResolver.callbackRefsFor(callbackMethodId: Long, fileId: Long): List<Ref> =
    store.getPackedLong(store.refIdsByFileId, fileId)
        .asSequence()
        .mapNotNull(store::getRef)
        .filter { ref ->
            ref.kind == RefKind.CALLBACK && ref.resolution.chosenMethodId == callbackMethodId
        }
        .toList()

/**
 * Picks the smallest CALL raw ref of the same caller whose range contains the callback's range.
 */
private fun CallResolver.enclosingCallFor(callbackRef: Ref): RawRef? {
    val callerMethodId = callbackRef.callerMethodId ?: return null
    return store.getPackedLong(store.rawRefIdsByCallerMethodId, callerMethodId)
        .asSequence()
        .mapNotNull(store::getRawRef)
        .filter { rawRef -> rawRef.kind == RefKind.CALL }
        .filter { rawRef -> containsRange(rawRef.exprRange, callbackRef.exprRange) }
        .minByOrNull { it.exprRange.rangeSize() }
}

private fun CallResolver.callableSignatures(type: TypeHint): List<MethodDecl> =
    callableTypeFqns(type).asSequence()
        .flatMap { typeFqn -> store.externalTypeIdsForFqn(typeFqn).asSequence() }
        .flatMap { typeId -> externalCallMethods(typeId).asSequence() }
        .mapNotNull(::methodById)
        .toList()

private fun CallResolver.externalCallMethods(ownerTypeId: Long): LongArray {
    // If "<call>" has never been interned as a name, no type can have such methods.
    val callNameId = store.nameId("<call>") ?: return longArrayOf()
    return store.getPackedLong(
        store.extMethodIdsByOwnerTypeAndNameId,
        store.extOwnerNameKey(ownerTypeId, callNameId),
    )
}

/**
 * Collects the type's own FQN and, recursively, the FQNs of its intersection members.
 */
private fun callableTypeFqns(type: TypeHint): Set<String> = buildSet {
    type.fqn?.let { if (it.isNotBlank()) add(it) }
    type.intersectionConstituents.forEach { component ->
        addAll(callableTypeFqns(component))
    }
}

/**
 * Both bounds are inclusive, so a range contains itself.
 */
private fun containsRange(outer: Range, inner: Range): Boolean =
    compareLocation(outer.start, inner.start) <= 0 && compareLocation(outer.end, inner.end) >= 0

// Weights line spans far above column spans so the tightest enclosing range sorts first.
private fun Range.rangeSize(): Long =
    ((end.line0 - start.line0).toLong() * 1_000_000L) + end.col0 - start.col0

/**
 * Orders by line first, then column.
 */
private fun compareLocation(left: Loc, right: Loc): Int =
    if (left.line0 != right.line0) {
        left.line0.compareTo(right.line0)
    } else {
        left.col0.compareTo(right.col0)
    }
