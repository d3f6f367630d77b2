/*
 * Shared helpers for call resolution: grouping languages into families, appending reference ids to
 * a flat edge map, deciding whether a call's arity may be shifted for an extension receiver, and
 * narrowing candidate declarations by argument count. The arity filter tries exact, then
 * optional-parameter, then varargs matches, and the first non-empty tier also sets the match kind.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.Ref

internal fun languageFamily(lang: Lang): LangFamily = when (lang) {
    Lang.JAVA, Lang.KOTLIN -> LangFamily.JVM
    Lang.JAVASCRIPT, Lang.TYPESCRIPT -> LangFamily.ECMA
    Lang.CSHARP -> LangFamily.CSHARP
}

/**
 * Ids under one key of target id, match-kind ordinal and edge-type ordinal are appended in call
 * order, and repeats are kept rather than deduplicated.
 */
internal fun linkFlat(graph: MutableMap<Triple<Long, Int, Int>, MutableList<Long>>, toId: Long, matchKindOrdinal: Int, edgeTypeOrdinal: Int, refId: Long) {
    graph.getOrPut(Triple(toId, matchKindOrdinal, edgeTypeOrdinal)) { mutableListOf() }.add(refId)
}

internal fun supportsExtensionReceiverAdjustment(ref: Ref): Boolean = when (ref.lang) {
    Lang.KOTLIN -> true
    Lang.CSHARP -> true
    Lang.JAVA, Lang.JAVASCRIPT, Lang.TYPESCRIPT -> false
}

// For unqualified TS/JS calls with no same-file match, prefer arity-compatible candidates from the caller's file.
internal fun maybePromoteOptionalCandidatesForTsJs(ref: Ref, allCandidates: List<MethodDecl>, filtered: List<MethodDecl>): List<MethodDecl> {
    // A negative argCount means the arity is unknown, so no arity-based promotion is attempted.
    if (ref.argCount < 0) return filtered
    if (ref.lang != Lang.TYPESCRIPT && ref.lang != Lang.JAVASCRIPT) return filtered
    if (filtered.isEmpty()) return filtered
    if (!ref.qualifierText.isNullOrBlank()) return filtered
    if (filtered.any { it.fileId == ref.fileId }) return filtered

    // For argCount 2, a candidate with 1 required and 3 total parameters fits the range; one with
    // 1 required, 1 total and varargs fits too.
    val compatible = allCandidates.filter { candidate ->
        val withinStrictRange = ref.argCount in candidate.sig.requiredParams..candidate.sig.totalParams
        withinStrictRange || (candidate.sig.hasVarargs && ref.argCount >= candidate.sig.requiredParams)
    }

    val localCompatible = compatible.filter { it.fileId == ref.fileId }
    // If no caller-file candidate fits, the incoming filtered list is returned unchanged.
    return localCompatible.ifEmpty { filtered }
}

// When nothing matches, retry with one extra argument to account for an extension receiver.
internal fun applyArityFilterWithExtensionFallback(candidates: List<MethodDecl>, argCount: Int, isArityUnknown: Boolean, allowReceiverAdjustment: Boolean): Pair<List<MethodDecl>, MatchKind> {
    val current = applyArityFilter(candidates, argCount, isArityUnknown)
    if (current.first.isNotEmpty() || isArityUnknown || !allowReceiverAdjustment) {
        return current
    }
    // For example, a call with one argument can match an extension declaration whose totalParams
    // is 2.
    return applyArityFilter(candidates, argCount + 1, isArityUnknown = false)
}

private fun applyArityFilter(candidates: List<MethodDecl>, argCount: Int, isArityUnknown: Boolean): Pair<List<MethodDecl>, MatchKind> {
    if (isArityUnknown) return candidates to MatchKind.FULL_QUALIFIER_HINT
    val exact = candidates.filter { argCount == it.sig.totalParams }
    if (exact.isNotEmpty()) return exact to MatchKind.FULL_EXACT_ARITY
    // With argCount 2, a declaration with 1 required and 3 total parameters lands in this tier.
    val optional = candidates.filter { argCount <= it.sig.totalParams && it.sig.requiredParams <= argCount }
    if (optional.isNotEmpty()) return optional to MatchKind.FULL_OPTIONAL_ARITY
    val varargs = candidates.filter { it.sig.hasVarargs && argCount >= it.sig.requiredParams }
    if (varargs.isNotEmpty()) return varargs to MatchKind.FULL_VARARGS
    // An empty result still reports FULL_EXACT_ARITY, so callers must check the list rather than
    // the kind.
    return emptyList<MethodDecl>() to MatchKind.FULL_EXACT_ARITY
}
