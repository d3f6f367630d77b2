/*
 * Narrows the method candidates for one call reference, using its qualifier text or, when there is
 * none, a `this`/implicit-`this` receiver hint. A unique survivor is returned at once as a chosen
 * Ref with a match kind and debug rank bucket. Otherwise the function may replace
 * `candidateSet.candidates` and `candidateSet.tierKind` and returns null, so later stages work on
 * the narrowed set. Qualified calls are routed to one of several paths: constructor owner
 * matching, `this`/`super` self-scoping, dotted module/namespace matching, or capitalized simple
 * type names. The constructor path can fall through into the later qualifier checks.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.store.codec.ExtendsEdgeCodec

/**
 * Every path filters `allCandidates` afresh, but the uncertain cases write their narrowing into
 * the shared `candidateSet`. So a later path, or a later stage, sees the result of an earlier one.
 */
internal fun CallResolver.applyQualifierStage(
    context: ResolutionContext,
    allCandidates: List<MethodDecl>,
    candidateSet: CandidateSet,
): Ref? {
    val request = context.request
    val ref = request.ref
    // A blank or whitespace-only qualifier counts as absent, so such calls take the
    // implicit-receiver branch near the end.
    val qualifier = ref.qualifierText?.trim()?.takeIf { it.isNotBlank() }
    if (qualifier != null) {
        val qualifierNormalized = normalizeQualifier(qualifier)
        // There is no return after this block unless exactly one constructor matches. A qualified
        // constructor call then also goes through the self or type checks below.
        if (ref.kind == RefKind.CTOR_CALL) {
            val qualified =
                allCandidates.filter { candidate ->
                    constructorOwnerMatchesQualifier(candidate, qualifierNormalized)
                }
            val (byArity, tier) =
                applyArityFilterWithExtensionFallback(
                    candidates = qualified,
                    argCount = ref.argCount,
                    isArityUnknown = request.isArityUnknown,
                    allowReceiverAdjustment = false,
                )
            // If no candidate passes the arity filter, the owner-matched list is kept so the
            // qualifier match is not lost. The tier is recorded only when arity actually filtered
            // something.
            val resolved = byArity.ifEmpty { qualified }
            if (byArity.isNotEmpty()) {
                candidateSet.tierKind = tier
            }
            if (resolved.size == 1) {
                return chosenRef(
                    ref = ref,
                    chosen = resolved.first(),
                    matchKind = MatchKind.FULL_QUALIFIER_HINT,
                    preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                    debugRankBucket = 4,
                )
            }
            if (resolved.isNotEmpty()) {
                candidateSet.candidates = resolved
            }
        }
        // Only exact `this`/`super` or forms with a following dot count as self-qualifiers. For
        // example, `thisValue` still goes to the type heuristics because it lacks the dot.
        val shouldUseTypeQualifierHeuristic = qualifierNormalized != "this" &&
            qualifierNormalized != "super" &&
            !qualifierNormalized.startsWith("this.") &&
            !qualifierNormalized.startsWith("super.")
        if (!shouldUseTypeQualifierHeuristic) {
            // `super.helper` maps to the alias `super`, and everything else here maps to `this`.
            val selfAlias = if (qualifierNormalized.startsWith("super")) "super" else "this"
            val caller = request.callerMethod
            // Without a caller method, nothing is narrowed and the self path still returns null
            // below.
            if (caller != null) {
                // A bare `this` keeps the caller's own type; a bare `super` keeps its direct parents.
                val selfScoped =
                    if (qualifierNormalized == selfAlias) {
                        when (selfAlias) {
                            "this" ->
                                allCandidates.filter { candidate ->
                                    candidate.ownerTypeId != null && candidate.ownerTypeId == caller.ownerTypeId
                                }
                            else -> {
                                // Decodes the caller owner's extends edges into direct parent ids.
                                // A caller with no owner id or no stored edges gives an empty set,
                                // so the `super` filter keeps nothing.
                                val parentTypeIds =
                                    caller.ownerTypeId
                                        ?.let { ownerTypeId ->
                                            store.extendsOutByTypeId[ownerTypeId]
                                                ?.let(ExtendsEdgeCodec::decode)
                                                ?.map { it.parentTypeId }
                                                ?.toSet()
                                        }.orEmpty()
                                allCandidates.filter { candidate ->
                                    candidate.ownerTypeId != null &&
                                        candidate.ownerTypeId in parentTypeIds
                                }
                            }
                        }
                    } else {
                        // Dotted self forms such as `this.field` are not limited to any owner
                        // here; only arity narrows them.
                        allCandidates
                    }
                val (byArity, tier) =
                    applyArityFilterWithExtensionFallback(
                        candidates = selfScoped,
                        argCount = ref.argCount,
                        isArityUnknown = request.isArityUnknown,
                        allowReceiverAdjustment = false,
                    )
                // This is a `var` because the TypeScript optional-parameter step below may widen
                // it.
                var resolved = byArity.ifEmpty { selfScoped }
                if (byArity.isNotEmpty()) {
                    candidateSet.tierKind = tier
                }
                // For TypeScript `this.x` calls, keep overloads that accept the call through optional parameters.
                if (
                    ref.lang == Lang.TYPESCRIPT &&
                    selfAlias == "this" &&
                    qualifierNormalized != "this" &&
                    !request.isArityUnknown &&
                    byArity.isNotEmpty() &&
                    tier == MatchKind.FULL_EXACT_ARITY
                ) {
                    // With 1 argument, a candidate needing 1 of 2 parameters is added, while one
                    // taking exactly 1 parameter fails the last check and is left out, since the
                    // exact-arity result already holds it.
                    val argCount = ref.argCount
                    val optionalSiblings =
                        selfScoped.filter { candidate ->
                            candidate.sig.requiredParams <= argCount &&
                                argCount <= candidate.sig.totalParams &&
                                ref.argCount < candidate.sig.totalParams
                        }
                    if (optionalSiblings.isNotEmpty()) {
                        // Deduplicating by id keeps a candidate that passed both filters from
                        // appearing twice.
                        resolved = (resolved + optionalSiblings).distinctBy { it.id }
                        candidateSet.tierKind = MatchKind.FULL_OPTIONAL_ARITY
                    }
                }
                if (resolved.size == 1) {
                    return chosenRef(
                        ref = ref,
                        chosen = resolved.first(),
                        matchKind = MatchKind.FULL_QUALIFIER_HINT,
                        preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                        debugRankBucket = 4,
                    )
                }
                if (resolved.isNotEmpty()) {
                    candidateSet.candidates = resolved
                }
            }
            // Self-qualified calls always end here, so they never reach the namespace or type-name
            // heuristics.
            return null
        }

        if (qualifierNormalized.contains('.')) {
            val useNamespaceHeuristic =
                shouldUseModuleNamespaceHeuristic(
                    qualifier = qualifierNormalized,
                    fileImportHints = request.fileImportHints,
                )
            if (useNamespaceHeuristic) {
                // Blank segments are dropped, so `a..B` splits into `a` and `B`.
                val qualifierSegments = qualifierNormalized.split('.').filter { it.isNotBlank() }
                val typeName: String
                val modulePrefix: String
                // For example, `app.util.Parser.Companion` gives type `Parser` and prefix
                // `app.util`. Without `Companion`, `app.util.Parser` gives the same result.
                if (qualifierSegments.lastOrNull() == "Companion" && qualifierSegments.size >= 2) {
                    typeName = qualifierSegments[qualifierSegments.size - 2]
                    modulePrefix = qualifierSegments.dropLast(2).joinToString(".")
                } else {
                    typeName = qualifierSegments.lastOrNull().orEmpty()
                    modulePrefix = qualifierSegments.dropLast(1).joinToString(".")
                }
                // Import hints are looked up by the first segment, treating it as a possible
                // import alias.
                val aliasHints = request.fileImportHints[qualifierSegments.firstOrNull().orEmpty()].orEmpty()
                val aliasedCandidates =
                    if (aliasHints.isNotEmpty()) {
                        allCandidates.filter { candidate ->
                            methodMatchesAnyImportHint(candidate, aliasHints)
                        }
                    } else {
                        emptyList()
                    }
                // When no alias hint matches, the type-name filter runs over every candidate.
                val namespaceCandidates = if (aliasedCandidates.isNotEmpty()) aliasedCandidates else allCandidates
                val typeCandidates =
                    namespaceCandidates.filter { candidate ->
                        candidate.ownerTypeFqn.substringAfterLast(':').substringAfterLast('.') == typeName
                    }
                val moduleAndTypeCandidates =
                    if (modulePrefix.isNotBlank()) {
                        // The module must equal the prefix or end with it after a `.` or `/`. For
                        // example, prefix `util` matches `app.util` and `src/util` but not
                        // `apputil`.
                        typeCandidates.filter { candidate ->
                            candidate.module == modulePrefix || candidate.module.endsWith(".$modulePrefix") ||
                                candidate.module.endsWith("/$modulePrefix")
                        }
                    } else {
                        typeCandidates
                    }
                // Prefer the narrowest non-empty pool.
                val chosenNamespaceCandidates =
                    when {
                        moduleAndTypeCandidates.isNotEmpty() -> moduleAndTypeCandidates
                        typeCandidates.isNotEmpty() -> typeCandidates
                        // Alias-matched candidates are used only when no owner type name matched.
                        aliasedCandidates.isNotEmpty() -> aliasedCandidates
                        else -> emptyList()
                    }
                if (chosenNamespaceCandidates.isNotEmpty()) {
                    val (byArity, tier) =
                        applyArityFilterWithExtensionFallback(
                            candidates = chosenNamespaceCandidates,
                            argCount = ref.argCount,
                            isArityUnknown = request.isArityUnknown,
                            allowReceiverAdjustment = request.extensionReceiverAdjustmentAllowed,
                        )
                    // If arity rejects every namespace candidate, the set from earlier stages
                    // stays unchanged.
                    if (byArity.isNotEmpty()) {
                        candidateSet.candidates = byArity
                        candidateSet.tierKind = tier
                    }
                }
                // A single remaining candidate is returned whether this filter produced it or it
                // was already alone in the set, as long as the namespace pool was non-empty.
                if (candidateSet.candidates.size == 1 && chosenNamespaceCandidates.isNotEmpty()) {
                    return chosenRef(
                        ref = ref,
                        chosen = candidateSet.candidates.first(),
                        matchKind = MatchKind.FULL_MODULE_NAMESPACE_HINT,
                        preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                        debugRankBucket = 5,
                    )
                }
            } else {
                // Dotted qualifiers that fail the namespace heuristic are narrowed only by arity,
                // with no owner or module filter.
                val arityMatches =
                    collectArityCompatibleCandidatesInternal(
                        candidates = allCandidates,
                        argCount = ref.argCount,
                        isArityUnknown = request.isArityUnknown,
                    )
                if (arityMatches.isNotEmpty()) {
                    candidateSet.candidates = arityMatches
                    // The tier becomes optional-arity only when some match has more parameters
                    // than arguments were passed. Otherwise the earlier tier is kept.
                    if (
                        !request.isArityUnknown &&
                        arityMatches.any { candidate -> ref.argCount < candidate.sig.totalParams }
                    ) {
                        candidateSet.tierKind = MatchKind.FULL_OPTIONAL_ARITY
                    }
                }
            }
        } else {
            // An initial uppercase letter is taken as a type name, e.g. `Math`. Lowercase simple
            // qualifiers such as `list` leave the set untouched.
            val qualifierLooksLikeType = qualifierNormalized.firstOrNull()?.isUpperCase() == true
            if (qualifierLooksLikeType) {
                val typeNameCandidates =
                    allCandidates.filter { candidate ->
                        candidate.ownerTypeFqn.substringAfterLast(':').substringAfterLast('.') == qualifierNormalized
                    }
                if (typeNameCandidates.isNotEmpty()) {
                    val (byArity, tier) =
                        applyArityFilterWithExtensionFallback(
                            candidates = typeNameCandidates,
                            argCount = ref.argCount,
                            isArityUnknown = request.isArityUnknown,
                            allowReceiverAdjustment = request.extensionReceiverAdjustmentAllowed,
                        )
                    if (byArity.isNotEmpty()) {
                        candidateSet.candidates = byArity
                        candidateSet.tierKind = tier
                    }
                }
                // This re-filters the current set, which is either the arity-filtered type matches
                // or, if that failed, whatever earlier stages left.
                val narrowed =
                    candidateSet.candidates.filter { candidate ->
                        candidate.ownerTypeFqn.substringAfterLast(':').substringAfterLast('.') == qualifierNormalized
                    }
                if (narrowed.size == 1) {
                    return chosenRef(
                        ref = ref,
                        chosen = narrowed.first(),
                        matchKind = MatchKind.FULL_QUALIFIER_HINT,
                        preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                        debugRankBucket = 6,
                    )
                }
                // When no owner name matches, the set is left as it was rather than being emptied.
                if (narrowed.isNotEmpty()) {
                    candidateSet.candidates = narrowed
                }
            }
        }
    } else if (ref.kind != RefKind.CTOR_CALL) {
        // An unqualified, non-constructor call is narrowed only by its receiver hint.
        val hint = ref.hint
        val shouldNarrowByImplicitOwner =
            (ref.lang != Lang.TYPESCRIPT && ref.lang != Lang.JAVASCRIPT) &&
                (hint?.receiverKind == ReceiverKind.THIS || hint?.receiverKind == ReceiverKind.IMPLICIT_THIS)
        if (shouldNarrowByImplicitOwner) {
            // The caller's own type and its super chain form the allowed owners. An empty result
            // skips narrowing entirely.
            val ownerHierarchyIds =
                typeHierarchyIndex.superChainIncludingSelfIds(request.callerMethod?.ownerTypeId)
            if (ownerHierarchyIds.isNotEmpty()) {
                val narrowed =
                    allCandidates.filter { candidate ->
                        val ownerTypeId = candidate.ownerTypeId ?: return@filter false
                        ownerTypeId in ownerHierarchyIds
                    }
                val (byArity, tier) =
                    applyArityFilterWithExtensionFallback(
                        candidates = narrowed,
                        argCount = ref.argCount,
                        isArityUnknown = request.isArityUnknown,
                        allowReceiverAdjustment = false,
                    )
                // As above, an empty arity result falls back to the owner-filtered list so the
                // hierarchy match is kept.
                val resolved = byArity.ifEmpty { narrowed }
                if (byArity.isNotEmpty()) {
                    candidateSet.tierKind = tier
                }
                if (resolved.size == 1) {
                    return chosenRef(
                        ref = ref,
                        chosen = resolved.first(),
                        matchKind = MatchKind.FULL_QUALIFIER_HINT,
                        preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                        debugRankBucket = 7,
                    )
                }
                if (resolved.isNotEmpty()) {
                    candidateSet.candidates = resolved
                }
            }
        }
    }
    // Null means no unique choice, and `candidateSet` may still have been narrowed for the next
    // stage.
    return null
}
