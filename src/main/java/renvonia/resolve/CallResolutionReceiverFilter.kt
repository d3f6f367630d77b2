/*
 * Narrows the candidate method declarations for a call reference using receiver-type evidence,
 * language family and scope visibility. canonicalizeReceiverTypes turns a ref's receiver hint into
 * a ReceiverCanonicalizationContext holding canonical owner type names and flags.
 * applyReceiverTypeHintFiltering then keeps candidates whose owner matches those types, and
 * prefers returning the input unchanged over pruning to empty when evidence is weak. Counters on
 * CallResolver record prunes, skips and import-driven hits.
 * maybeDowngradeToAmbiguousRuntimeReceiverCandidates separately widens a single chosen TypeScript
 * target into several ids when the owner types disagree.
 */
package renvonia.resolve

import renvonia.api.EdgeType
import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.ReceiverExprKind
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefKind

/**
 * Key in fileImportHintsByName for namespace-style imports; both the empty-result fallback and
 * simple-name type resolution read it.
 */
private const val NAMESPACE_IMPORT_HINT_KEY = "__namespace__"

/**
 * True only when a hint exists and the receiver is itself a call result; canonicalizeReceiverTypes
 * then reports no receiver types.
 */
internal fun Ref.hasUnknownCallChainReceiverType(): Boolean {
    val hint = hint ?: return false
    return hint.receiverExprKind == ReceiverExprKind.CHAIN_CALL
}

/**
 * Returns null to keep the single chosen target, or a sorted, distinct id array of two or more
 * when a runtime-looking receiver fits several owner types.
 */
internal fun maybeDowngradeToAmbiguousRuntimeReceiverCandidates(
    ref: Ref,
    chosen: MethodDecl,
    allCandidates: List<MethodDecl>,
    isArityUnknown: Boolean,
): LongArray? {
    // Only applies to TypeScript runtime receiver syntax.
    if (ref.lang != Lang.TYPESCRIPT) return null

    val qualifierRaw = ref.qualifierText?.trim().orEmpty()
    val qualifier = normalizeQualifier(qualifierRaw)
    if (qualifier.isBlank()) return null

    // Brackets, optional chaining or non-null access mark the qualifier as an expression, e.g.
    // "getFoo()" or "items[0]".
    val hasExpressionSyntax = qualifierRaw.any { it in "()[]{}" } || qualifierRaw.contains("?.") || qualifierRaw.contains("!.")
    val runtimeLikeQualifier = isLikelyRuntimeQualifier(qualifier) || hasExpressionSyntax
    if (!runtimeLikeQualifier) return null

    val arityCandidates = collectArityCompatibleCandidatesInternal(allCandidates, ref.argCount, isArityUnknown)
    // Needs at least two arity-compatible candidates, with the already chosen one among them;
    // otherwise nothing is ambiguous.
    if (arityCandidates.size <= 1) return null
    if (arityCandidates.none { it.id == chosen.id }) return null

    // Owners are compared as id and name pairs, so candidates that all share one owner leave the
    // choice unchanged.
    val ownerFingerprints = arityCandidates.map { it.ownerTypeId to it.ownerTypeFqn }.toSet()
    if (ownerFingerprints.size <= 1) return null

    // Example: ids 7, 3 and 7 from owners A and B give [3, 7].
    val downgraded = arityCandidates.map { it.id }.distinct().sorted().toLongArray()
    return downgraded.takeIf { it.size > 1 }
}

internal fun filterCandidatesByLanguageFamily(
    ref: Ref,
    callerMethod: MethodDecl?,
    candidates: List<MethodDecl>,
): List<MethodDecl> {
    if (candidates.isEmpty()) return candidates
    // The caller method's language wins over the ref's, so a call is matched against its enclosing
    // method's family.
    val callerLang = callerMethod?.lang ?: ref.lang
    val callerFamily = languageFamily(callerLang)
    return candidates.filter { languageFamily(it.lang) == callerFamily }
}

internal fun CallResolver.applyReceiverTypeHintFiltering(
    callerMethod: MethodDecl?,
    receiverContext: ReceiverCanonicalizationContext,
    fileImportHintsByName: Map<String, Set<String>>,
    candidates: List<MethodDecl>,
): List<MethodDecl> {
    if (candidates.isEmpty()) return candidates
    if (receiverContext.receiverExprKind == ReceiverExprKind.CHAIN_CALL || receiverContext.hasUnknownMemberReceiverType) {
        // Chained-call or unresolved member receivers: skip pruning.
        receiverLowConfidenceSkipCountCounter.incrementAndGet()
        return candidates
    }
    if (receiverContext.receiverTypeFqns.isEmpty()) {
        // No receiver types: drop all candidates only when forced to.
        return if (receiverContext.forceNoCandidatesWhenUnknown) emptyList() else candidates
    }
    val typeSet = receiverContext.receiverTypeFqns
    // A candidate survives if its owner equals a receiver type or isAssignable(receiverType,
    // owner) holds for any receiver type.
    val filtered = candidates.filter { method ->
        typeSet.any { typeFqn ->
            method.ownerTypeFqn == typeFqn || assignabilityIndex.isAssignable(typeFqn, method.ownerTypeFqn)
        }
    }.let { kept ->
        // A method redeclared lower in the receiver's hierarchy with the same arity overrides the one it inherits.
        kept.filterNot { base ->
            kept.any { it.ownerTypeFqn != base.ownerTypeFqn && it.sig.totalParams == base.sig.totalParams && assignabilityIndex.isAssignable(it.ownerTypeFqn, base.ownerTypeFqn) }
        }
    }
    // Counts removals from both the owner match and the override pass.
    val prunedCount = candidates.size - filtered.size
    if (prunedCount > 0) {
        receiverOwnerPruneHitsCounter.addAndGet(prunedCount.toLong())
    }
    return if (filtered.isNotEmpty()) {
        if (receiverContext.receiverExprKind == ReceiverExprKind.CHAIN_MEMBER) {
            receiverChainInferenceHitsCounter.incrementAndGet()
        }
        filtered
    } else {
        if (receiverContext.receiverExprKind == ReceiverExprKind.CHAIN_MEMBER) {
            receiverChainInferenceMissesCounter.incrementAndGet()
        }
        // Only hard-filter when receiver evidence is strong enough.
        if (!isStrongReceiverEvidence(receiverContext)) {
            receiverLowConfidenceSkipCountCounter.incrementAndGet()
            return candidates
        }
        // Extension-style calls: avoid pruning to zero.
        if (receiverContext.extensionStyleLikely && !receiverContext.forceNoCandidatesWhenUnknown) {
            return candidates
        }
        // Value-name receivers in a method of a file with namespace imports keep all candidates.
        val namespaceImportHints = fileImportHintsByName[NAMESPACE_IMPORT_HINT_KEY].orEmpty()
        if (namespaceImportHints.isNotEmpty() &&
            receiverContext.receiverKind == ReceiverKind.VALUE_NAME &&
            callerMethod != null
        ) {
            return candidates
        }
        // Empty only with strong evidence, no extension-style escape and no namespace-import
        // exception.
        emptyList()
    }
}

/**
 * Returns candidates unchanged when the caller's scope is not authoritative; otherwise each is
 * checked by whether it belongs to an external artifact.
 */
internal fun CallResolver.filterCandidatesByScopeVisibility(
    ref: Ref,
    callerMethod: MethodDecl?,
    candidates: List<MethodDecl>,
): List<MethodDecl> {
    if (candidates.isEmpty()) return candidates
    val callerScopeId = scopeIndex.callerScopeId(callerMethod?.id, ref.fileId)
    if (!scopeIndex.isAuthoritative(callerScopeId)) return candidates
    return candidates.filter { candidate ->
        val isExternal = store.extArtifactIdsByMethodId.containsKey(candidate.id)
        if (isExternal) {
            scopeIndex.isExternalMethodVisible(callerScopeId, candidate.id)
        } else {
            scopeIndex.isInternalMethodVisible(callerScopeId, candidate.id)
        }
    }
}

internal fun CallResolver.canonicalizeReceiverTypes(
    ref: Ref,
    callerMethod: MethodDecl?,
    fileImportHintsByName: Map<String, Set<String>>,
): ReceiverCanonicalizationContext {
    // Without a hint the confidence is null, so isStrongReceiverEvidence later reports weak
    // evidence.
    val hint = ref.hint ?: return ReceiverCanonicalizationContext(emptySet(), null, ReceiverExprKind.UNKNOWN, null, false, false)
    val receiverKind = hint.receiverKind
    // A call on a named value other than this, super or base may be an extension-style call, which
    // filtering refuses to prune to zero.
    val extensionStyleLikely = ref.kind == RefKind.CALL &&
        receiverKind == ReceiverKind.VALUE_NAME &&
        !ref.qualifierText.isNullOrBlank() &&
        ref.qualifierText != "this" &&
        ref.qualifierText != "super" &&
        ref.qualifierText != "base"
    val receivers = if (ref.hasUnknownCallChainReceiverType()) {
        emptySet()
    } else when (receiverKind) {
        // No types here sends filtering to its empty-type branch, which keeps all candidates
        // because forcing applies only to super and base.
        ReceiverKind.THIS, ReceiverKind.IMPLICIT_THIS -> emptySet()
        // Direct parents of the caller's owner, canonicalized; parents that cannot be
        // canonicalized are dropped.
        ReceiverKind.SUPER, ReceiverKind.BASE -> {
            val callerOwnerFqn = callerMethod?.ownerTypeFqn.orEmpty()
            if (callerOwnerFqn.isBlank()) {
                emptySet()
            } else {
                typeHierarchyIndex.directParentTypeFqns(callerOwnerFqn)
                    .mapNotNull { typeLookupIndex.canonicalTypeFqn(it) }
                    .toSet()
            }
        }
        ReceiverKind.TYPE_NAME, ReceiverKind.VALUE_NAME -> {
            // Last segment of the receiver text, e.g. "foo.Bar" gives "Bar" and "ns::Baz" gives
            // "Baz".
            val receiverSimpleFallback = hint.receiverText
                ?.substringAfterLast('.')
                ?.substringAfterLast(':')
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            resolveReceiverTypeCandidates(
                callerModule = callerMethod?.module.orEmpty(),
                receiverTypeFqnHint = hint.receiverExprTypeFqnHint ?: hint.receiverTypeFqnHint,
                receiverTypeSimpleNameHint = hint.receiverExprTypeSimpleNameHint ?: hint.receiverTypeSimpleNameHint ?: receiverSimpleFallback,
                fileImportHintsByName = fileImportHintsByName,
            )
        }
        else -> emptySet()
    }
    // C# member access on a type name is treated as a nested type: for receiver Ns.Outer and
    // normalized qualifier Outer.Inner, the lookup is Ns.Outer.Inner.
    val canonicalReceivers = if (ref.lang == Lang.CSHARP && receiverKind == ReceiverKind.TYPE_NAME && receivers.isNotEmpty()) {
        val exprKind = hint.receiverExprKind
        if (exprKind == ReceiverExprKind.SIMPLE_MEMBER || exprKind == ReceiverExprKind.CHAIN_MEMBER) {
            val qualifier = ref.qualifierText.orEmpty()
            val normalizedQualifier = normalizeQualifier(qualifier)
            val memberSuffix = normalizedQualifier.substringAfter('.')
            receivers
                .mapNotNull { typeLookupIndex.canonicalTypeFqn("$it.$memberSuffix") }
                .toSet()
        } else {
            receivers
        }
    } else {
        receivers
    }
    // Set when that nested lookup loses every receiver, which makes filtering skip pruning instead
    // of emptying the list.
    val unknownReceiverAfterCanonicalization = ref.lang == Lang.CSHARP &&
        receiverKind == ReceiverKind.TYPE_NAME &&
        (hint.receiverExprKind == ReceiverExprKind.SIMPLE_MEMBER || hint.receiverExprKind == ReceiverExprKind.CHAIN_MEMBER) &&
        receivers.isNotEmpty() &&
        canonicalReceivers.isEmpty()
    // Forcing an empty result applies only to super or base calls from a known caller that are not
    // constructor calls.
    return ReceiverCanonicalizationContext(
        receiverTypeFqns = canonicalReceivers,
        receiverKind = receiverKind,
        receiverExprKind = hint.receiverExprKind,
        receiverEvidenceConfidence = hint.receiverEvidenceConfidence,
        extensionStyleLikely = extensionStyleLikely,
        forceNoCandidatesWhenUnknown = (receiverKind == ReceiverKind.SUPER || receiverKind == ReceiverKind.BASE) &&
            callerMethod != null && ref.kind != RefKind.CTOR_CALL,
        hasUnknownMemberReceiverType = unknownReceiverAfterCanonicalization,
    )
}

/**
 * EXACT is always strong; INFERRED is strong unless the receiver is a call chain; missing
 * confidence is weak.
 */
internal fun isStrongReceiverEvidence(context: ReceiverCanonicalizationContext): Boolean = when (context.receiverEvidenceConfidence) {
    null -> false
    EdgeType.EXACT -> true
    EdgeType.INFERRED -> context.receiverExprKind != ReceiverExprKind.CHAIN_CALL
}

/**
 * Tries the exact name first, then the simple name with import hints; returns an empty set when
 * neither resolves.
 */
private fun CallResolver.resolveReceiverTypeCandidates(
    callerModule: String,
    receiverTypeFqnHint: String?,
    receiverTypeSimpleNameHint: String?,
    fileImportHintsByName: Map<String, Set<String>>,
): Set<String> {
    val typeFqn = receiverTypeFqnHint?.trim().orEmpty()
    if (typeFqn.isNotBlank()) {
        val canonical = typeLookupIndex.canonicalTypeFqn(typeFqn)
        if (canonical != null) return setOf(canonical)
    }
    val simple = receiverTypeSimpleNameHint?.trim().orEmpty()
    if (simple.isBlank()) return emptySet()
    // Joins imports for this simple name with namespace imports; with none, the simple name is not
    // resolved at all.
    val importHints = ((fileImportHintsByName[simple].orEmpty()) + (fileImportHintsByName[NAMESPACE_IMPORT_HINT_KEY].orEmpty())).toSet().ifEmpty { return emptySet() }
    val canonicalizedWithHints = typeLookupIndex.typeCandidates(
        simpleName = simple,
        module = callerModule,
        imports = importHints,
    )
    // This lookup without imports only serves to detect whether the hints changed the result,
    // which bumps the counter.
    val canonicalizedWithoutHints = typeLookupIndex.typeCandidates(
        simpleName = simple,
        module = callerModule,
        imports = emptySet(),
    )
    if (canonicalizedWithHints.isNotEmpty() && canonicalizedWithHints.toSet() != canonicalizedWithoutHints.toSet()) {
        importCanonicalizationHitsCounter.incrementAndGet()
    }
    return canonicalizedWithHints.toSet()
}
