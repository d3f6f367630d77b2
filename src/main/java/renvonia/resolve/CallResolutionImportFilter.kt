/*
 * Two stages that narrow a shared CandidateSet in place: one filters candidates by the imports
 * recorded for the callee's name, and the other prefers candidates that accept the call's named
 * arguments, returning a chosen Ref once exactly one candidate remains.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.ReceiverKind
import renvonia.api.Ref

internal fun CallResolver.applyImportHintStage(context: ResolutionContext, candidateSet: CandidateSet) {
    val request = context.request
    val imports = request.fileImportHints[request.ref.calleeName] ?: emptySet()
    val ecmaImportContext = request.ref.lang == Lang.TYPESCRIPT || request.ref.lang == Lang.JAVASCRIPT
    // When no import is recorded for the callee name, the candidates are left unchanged.
    if (imports.isEmpty()) return
        val beforeImportPrune = candidateSet.candidates
        val importFiltered = beforeImportPrune.filter { methodMatchesAnyImportHint(it, imports) }
        val strictImportContext = request.ref.qualifierText.isNullOrBlank() &&
            (request.ref.hint?.receiverKind == ReceiverKind.NONE || request.ref.hint?.receiverKind == ReceiverKind.IMPLICIT_THIS)
        when {
            importFiltered.isNotEmpty() -> {
                // For TS/JS with an unknown arity, the unfiltered list is kept even when some
                // candidates match the import.
                if (!ecmaImportContext || request.ref.argCount >= 0) {
                    val prunedCount = beforeImportPrune.size - importFiltered.size
                    if (prunedCount > 0) {
                        ownerImportMismatchPruneHitsCounter.addAndGet(prunedCount.toLong())
                    }
                    candidateSet.candidates = importFiltered
                }
            }

            ecmaImportContext -> {
                // For TS/JS the import hint is advisory only; candidates are kept unchanged.
            }

            // When nothing matches the import, the list is cleared only for an unqualified bare or
            // implicit-this call, or when the receiver evidence is strong and not extension-style;
            // every other case keeps all candidates.
            strictImportContext || (isStrongReceiverEvidence(request.receiverContext) && !request.receiverContext.extensionStyleLikely) -> {
                ownerImportMismatchPruneHitsCounter.addAndGet(beforeImportPrune.size.toLong())
                candidateSet.candidates = emptyList()
            }
        }
}

internal fun applyNamedArgStage(request: ResolutionRequest, candidateSet: CandidateSet): Ref? {
    if (request.isArityUnknown || request.ref.namedArgNames.isEmpty()) return null
    // Recorded before narrowing so the Resolution can report how many candidates existed before
    // named-argument filtering.
    candidateSet.preNamedCandidateCount = candidateSet.candidates.size
    // A candidate passes if it declares every named argument or has any null parameter name; for
    // example, named arguments x and y pass the parameter names (x, null).
    val namedFirst = candidateSet.candidates.filter { candidate ->
        request.ref.namedArgNames.all { named ->
            candidate.sig.paramNames.contains(named) || candidate.sig.paramNames.any { it == null }
        }
    }
    // If no candidate passes, the previous list is kept rather than emptied.
    if (namedFirst.isNotEmpty()) {
        candidateSet.candidates = namedFirst
    }
    if (candidateSet.candidates.size == 1) {
        return chosenRef(
            ref = request.ref,
            chosen = candidateSet.candidates.first(),
            matchKind = MatchKind.FULL_NAMED_ARGS,
            preNamedCandidateCount = candidateSet.preNamedCandidateCount,
            debugRankBucket = 3
        )
    }
    return null
}
