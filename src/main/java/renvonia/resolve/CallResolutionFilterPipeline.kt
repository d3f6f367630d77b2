/*
 * Resolves one call reference to a method declaration by narrowing a candidate list in stages:
 * language, scope and receiver-type compatibility, then arity, import hints, named arguments and
 * qualifiers, and finally JS/TS tie-breaking. Each stage reads the same ResolutionContext, which
 * is built once per reference from the session and the file's import hints. The later stages share
 * one mutable CandidateSet, and any stage may replace its candidates. A stage can end resolution
 * early by returning a finished Ref; otherwise the ranking stage picks a single method or reports
 * the call as ambiguous.
 */
package renvonia.resolve

import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution

/**
 * The order of steps matters: the unknown-receiver and empty checks see the compatibility-filtered
 * list before any arity pruning, and the import and qualifier stages must run before ranking
 * because ranking reads the CandidateSet they modify.
 */
internal fun CallResolver.resolveRefInternal(ref: Ref, session: ResolutionSession): Ref {
    val context = buildResolutionContextInternal(ref, session)
    val rawCandidates = sourceCandidatesInternal(context)
    val compatibleCandidates = applyCompatibilityStagesInternal(context, rawCandidates)
    // When compatibility filtering leaves nothing, the external callable-property candidates are
    // used instead.
    val candidates = compatibleCandidates.ifEmpty { externalCallablePropertyCandidatesInternal(context) }
    candidateCountBeforePruneCounter.addAndGet(candidates.size.toLong())
    // An unknown receiver type means the call cannot be tied to one owner, so the result stays
    // unresolved but still carries the arity-compatible candidate ids, deduplicated and sorted.
    if (ref.hasUnknownCallChainReceiverType() || context.request.receiverContext.hasUnknownMemberReceiverType) {
        val arityResult = runArityStageInternal(context, candidates)
        candidateCountAfterPruneCounter.addAndGet(arityResult.candidates.size.toLong())
        return unresolvedRef(
            ref,
            10,
            isExternalMethodLikely(ref, context.request.callerMethod, emptySet()),
            arityResult.candidates.map(MethodDecl::id).distinct().sorted().toLongArray()
        )
    }
    if (candidates.isEmpty()) {
        // With no candidates at all, a default-export lookup driven by the file's import hints
        // gets one chance, finding methods by name, before the reference is reported unresolved.
        val defaultExportFallback = tryEcmaDefaultExportFallback(ref, context.request.fileImportHints) { name ->
            methodsNamedInternal(context, name)
        }
        if (defaultExportFallback != null) return defaultExportFallback
        candidateCountAfterPruneCounter.incrementAndGet()
        return unresolvedRef(
            ref,
            1,
            isExternalMethodLikely(ref, context.request.callerMethod, context.request.receiverContext.receiverTypeFqns)
        )
    }

    val arity = runArityStageInternal(context, candidates)
    val stages = runImportQualifierStagesInternal(context, candidates, arity)
    // An import, named-argument or qualifier stage that has already decided the outcome skips
    // ranking.
    stages.resolvedRef?.let { return it }

    return runRankingStageInternal(context, candidates, stages.candidateSet).resolvedRef
}

internal fun CallResolver.buildResolutionContextInternal(ref: Ref, session: ResolutionSession): ResolutionContext {
    val callerMethod = session.method(ref.callerMethodId)
    val fileImportHints = importHintsForFileInternal(ref.fileId)
    val canonicalizedRef = canonicalizeReceiverTypes(ref, callerMethod, fileImportHints)
    val inferredBindings = session.inferredBindingsByCaller[ref.callerMethodId] ?: emptyMap()
    val receiverContext = contextualizeReceiverTypesInternal(ref, canonicalizedRef, inferredBindings)
    // A negative argCount marks the argument count as unknown; the named-argument stage is then
    // skipped and arity filtering receives the flag.
    val isArityUnknown = ref.argCount < 0
    val allowExtensionArity = supportsExtensionReceiverAdjustment(ref)
    // Receiver adjustment requires a known arity and an explicit qualifier other than this or
    // super, and it never applies to constructor calls.
    val extensionReceiverAdjustmentAllowed = !isArityUnknown &&
        allowExtensionArity &&
        ref.kind != RefKind.CTOR_CALL &&
        !ref.qualifierText.isNullOrBlank() &&
        ref.qualifierText != "this" &&
        ref.qualifierText != "super"
    val request = ResolutionRequest(
        ref = ref,
        callerMethod = callerMethod,
        callerFamily = languageFamily(callerMethod?.lang ?: ref.lang),
        fileImportHints = fileImportHints,
        receiverContext = receiverContext,
        callerModule = callerMethod?.module.orEmpty(),
        isArityUnknown = isArityUnknown,
        extensionReceiverAdjustmentAllowed = extensionReceiverAdjustmentAllowed,
        allowExtensionArity = allowExtensionArity
    )
    return ResolutionContext(session = session, request = request)
}

internal fun CallResolver.applyCompatibilityStagesInternal(
    context: ResolutionContext,
    rawCandidates: List<MethodDecl>
): List<MethodDecl> {
    val request = context.request
    val byLanguage = filterCandidatesByLanguageFamily(request.ref, request.callerMethod, rawCandidates)
    val byScope = filterCandidatesByScopeVisibility(request.ref, request.callerMethod, byLanguage)
    return applyReceiverTypeHintFiltering(request.callerMethod, request.receiverContext, request.fileImportHints, byScope)
}

internal fun runArityStageInternal(context: ResolutionContext, candidates: List<MethodDecl>): CandidateSet {
    val request = context.request
    val (afterArity, afterArityTier) = applyArityFilterWithExtensionFallback(
        candidates = candidates,
        argCount = request.ref.argCount,
        isArityUnknown = request.isArityUnknown,
        allowReceiverAdjustment = request.allowExtensionArity
    )
    val promotedAfterArity = maybePromoteOptionalCandidatesForTsJs(request.ref, candidates, afterArity)
    var tier = afterArityTier
    // The tier is raised when a surviving candidate accepts the call only by leaving optional
    // parameters out; for example, requiredParams 1, totalParams 3 and argCount 2 qualifies, but
    // argCount 3 does not.
    if (promotedAfterArity.isNotEmpty() && request.ref.argCount >= 0 && promotedAfterArity.any { candidate ->
            candidate.sig.requiredParams <= request.ref.argCount &&
                request.ref.argCount <= candidate.sig.totalParams &&
                request.ref.argCount != candidate.sig.totalParams
        }
    ) {
        tier = MatchKind.FULL_OPTIONAL_ARITY
    }
    return CandidateSet(promotedAfterArity, tier)
}

internal fun CallResolver.runImportQualifierStagesInternal(
    context: ResolutionContext,
    allCandidates: List<MethodDecl>,
    candidateSet: CandidateSet
): StageResult {
    val request = context.request
    applyImportHintStage(context, candidateSet)

    if (!request.isArityUnknown && candidateSet.candidates.isEmpty()) {
        candidateCountAfterPruneCounter.incrementAndGet()
        return StageResult(
            candidateSet = candidateSet,
            resolvedRef = unresolvedRef(
                request.ref,
                2,
                isExternalMethodLikely(request.ref, request.callerMethod, request.receiverContext.receiverTypeFqns)
            )
        )
    }

    applyNamedArgStage(request, candidateSet)?.let {
        return StageResult(candidateSet = candidateSet, resolvedRef = it)
    }
    applyQualifierStage(context, allCandidates, candidateSet)?.let {
        return StageResult(candidateSet = candidateSet, resolvedRef = it)
    }

    return StageResult(candidateSet = candidateSet)
}

internal fun CallResolver.runRankingStageInternal(
    context: ResolutionContext,
    allCandidates: List<MethodDecl>,
    candidateSet: CandidateSet
): ResolutionDecision {
    val request = context.request
    // Tie-breakers run only when more than one candidate remains, and the result is written back
    // so later readers of the set see the ranked list.
    val ranked = if (candidateSet.candidates.size > 1) {
        applyJsTsTieBreakers(request.ref, candidateSet.candidates, context.session.methodsById, context.session.relPathByFileId)
    } else {
        candidateSet.candidates
    }.also {
        candidateSet.candidates = it
    }

    candidateCountAfterPruneCounter.addAndGet(ranked.size.toLong())

    // Even a single survivor may be downgraded to AMBIGUOUS when the full pre-arity candidate list
    // yields other runtime-receiver-compatible methods; otherwise it is chosen with the tier kind
    // set by the arity stage.
    val resolved = if (ranked.size == 1) {
        val chosen = ranked.first()
        maybeDowngradeToAmbiguousRuntimeReceiverCandidates(
            ref = request.ref,
            chosen = chosen,
            allCandidates = allCandidates,
            isArityUnknown = request.isArityUnknown
        )?.let { compatibleCandidates ->
            request.ref.copy(
                resolution = Resolution(
                    kind = MatchKind.AMBIGUOUS,
                    chosenMethodId = null,
                    candidateMethodIds = compatibleCandidates,
                    preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                    debugRankBucket = 8
                )
            )
        } ?: chosenRef(
            ref = request.ref,
            chosen = chosen,
            matchKind = candidateSet.tierKind,
            preNamedCandidateCount = candidateSet.preNamedCandidateCount,
            debugRankBucket = 8
        )
    } else {
        // Candidate ids are sorted so the ambiguous result is the same for the same input.
        request.ref.copy(
            resolution = Resolution(
                kind = MatchKind.AMBIGUOUS,
                chosenMethodId = null,
                candidateMethodIds = ranked.map(MethodDecl::id).sorted().toLongArray(),
                preNamedCandidateCount = candidateSet.preNamedCandidateCount,
                debugRankBucket = 9
            )
        )
    }

    return ResolutionDecision(resolvedRef = resolved)
}
