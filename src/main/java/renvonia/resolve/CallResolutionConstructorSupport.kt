/*
 * Resolves constructor delegation calls and JavaScript/TypeScript import-hinted calls, and
 * provides the module, owner-type and qualifier matching these rely on. A delegation ref is
 * recognised by its callee name or receiver hint. It resolves to constructors of the caller's own
 * type for this, or of its direct parent types for super and base. External constructors filed
 * under "<init>" are merged into the parent case. Module and owner-type matching first trims
 * whitespace and dots and turns backslashes into slashes, then accepts equality or a suffix match
 * in either direction.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution

/**
 * True only for CTOR_CALL refs whose callee or receiver hint is this, super or base.
 */
internal fun isConstructorDelegationRef(ref: Ref): Boolean =
    ref.kind == RefKind.CTOR_CALL && constructorDelegationKind(ref) != null

internal fun CallResolver.resolveConstructorDelegationCandidates(
    ref: Ref,
    caller: MethodDecl?,
    constructorsByOwnerTypeId: (Long) -> LongArray,
): List<MethodDecl> {
    val delegationKind = constructorDelegationKind(ref) ?: return emptyList()
    // A caller without an owner type has no class to delegate within, so there are no candidates.
    val callerOwnerId = caller?.ownerTypeId ?: return emptyList()
    return when (delegationKind) {
        // Ids that methodById cannot resolve are dropped rather than failing.
        ReceiverKind.THIS -> constructorsByOwnerTypeId(callerOwnerId).asSequence()
            .mapNotNull { methodById(it) }
            .toList()
        ReceiverKind.SUPER, ReceiverKind.BASE -> {
            // Only direct parents are searched, so a constructor defined higher in the hierarchy
            // is never offered.
            val parentOwners = typeHierarchyIndex.directParentTypeIds(callerOwnerId)
            if (parentOwners.isEmpty()) {
                emptyList()
            } else {
                val constructorNameId = store.nameId("<init>")
                // If "<init>" was never given a name id, no external constructors exist to add.
                // Otherwise they are kept only when owned by a direct parent.
                val externalSeeds = if (constructorNameId == null) {
                    emptySequence()
                } else {
                    store.getPackedLong(store.extMethodIdsByNameId, constructorNameId).asSequence()
                        .mapNotNull { methodById(it) }
                        .filter { it.ownerTypeId in parentOwners }
                }
                // Local and external candidates may overlap, so they are deduplicated by id and
                // sorted by id, giving a stable order whatever their source.
                parentOwners.asSequence()
                    .flatMap { ownerTypeId -> constructorsByOwnerTypeId(ownerTypeId).asSequence() }
                    .mapNotNull { methodById(it) }
                    .plus(externalSeeds)
                    .distinctBy { it.id }
                    .sortedBy { it.id }
                    .toList()
            }
        }
        else -> emptyList()
    }
}

internal fun tryEcmaDefaultExportFallback(
    ref: Ref,
    fileImportHints: Map<String, Set<String>>,
    methodsNamed: (String) -> List<MethodDecl>,
): Ref? {
    if (ref.lang != Lang.JAVASCRIPT && ref.lang != Lang.TYPESCRIPT) return null
    // Constructor and delegation refs are left to the constructor paths.
    if (ref.kind == RefKind.CTOR_CALL || isConstructorDelegationRef(ref)) return null
    // Hints are keyed by callee name, so only a callee that appears in the file's import hints can
    // fall back to a module's exports.
    val hintedModules = fileImportHints[ref.calleeName].orEmpty()
    if (hintedModules.isEmpty()) return null
    val exportsMethods = methodsNamed("exports").filter { candidate ->
        moduleMatchesAny(candidate.module, hintedModules)
    }
    // The first matching exports method is chosen, and every match is kept as a candidate.
    val selected = exportsMethods.firstOrNull() ?: return null
    return ref.copy(
        resolution = Resolution(
            kind = MatchKind.FULL_MODULE_NAMESPACE_HINT,
            chosenMethodId = selected.id,
            candidateMethodIds = exportsMethods.map { it.id }.toLongArray(),
            preNamedCandidateCount = 1,
        ),
    )
}

/**
 * Heuristic example: callee "make" with qualifier "pkg.mod" counts as a constructor call because
 * of the dot, while qualifier "obj" does not.
 */
internal fun looksLikeConstructorCall(ref: Ref): Boolean {
    if (ref.kind == RefKind.CTOR_CALL) return true
    val leadingUpper = ref.calleeName.firstOrNull()?.isUpperCase() == true
    if (leadingUpper) return true
    val qualifier = ref.qualifierText?.trim().orEmpty()
    if (qualifier.isBlank()) return false
    return qualifier.firstOrNull()?.isUpperCase() == true ||
        qualifier.contains('.')
}

internal fun methodMatchesAnyImportHint(candidate: MethodDecl, hints: Set<String>): Boolean =
    moduleMatchesAny(candidate.module, hints) ||
        ownerTypeMatchesAny(candidate.ownerTypeFqn, hints)

/**
 * Example: owner "lib:a.b.Foo" in module "pkg" accepts "a.b", "pkg" and "pkg.a.b". So qualifier
 * "b" matches by suffix, and "x.a.b" matches because it ends with ".a.b".
 */
internal fun constructorOwnerMatchesQualifier(candidate: MethodDecl, qualifierRaw: String): Boolean {
    if (qualifierRaw.isBlank()) return false
    val qualifier = qualifierRaw.trim().trim('.')
    if (qualifier.isBlank()) return false
    // Without a ':' the whole owner name is kept.
    val ownerTypeLocal = candidate.ownerTypeFqn.substringAfterLast(':')
    val ownerQualifier = ownerTypeLocal.substringBeforeLast('.', missingDelimiterValue = "")
    val moduleQualifier = candidate.module.trim('.')
    val ownerModuleQualifier = if (ownerQualifier.isBlank()) {
        moduleQualifier
    } else if (moduleQualifier.isBlank()) {
        ownerQualifier
    } else {
        "$moduleQualifier.$ownerQualifier"
    }
    val accepted = LinkedHashSet<String>()
    if (ownerQualifier.isNotBlank()) accepted += ownerQualifier
    if (moduleQualifier.isNotBlank()) accepted += moduleQualifier
    if (ownerModuleQualifier.isNotBlank()) accepted += ownerModuleQualifier
    return accepted.any { candidateQualifier ->
        candidateQualifier == qualifier ||
            candidateQualifier.endsWith(".$qualifier") ||
            qualifier.endsWith(".$candidateQualifier")
    }
}

private fun constructorDelegationKind(ref: Ref): ReceiverKind? {
    // THIS is tested first, so a ref named "super" whose hint says THIS is treated as THIS.
    if (ref.calleeName == "this" || ref.hint?.receiverKind == ReceiverKind.THIS) return ReceiverKind.THIS
    if (ref.calleeName == "super" || ref.hint?.receiverKind == ReceiverKind.SUPER) return ReceiverKind.SUPER
    if (ref.calleeName == "base" || ref.hint?.receiverKind == ReceiverKind.BASE) return ReceiverKind.BASE
    return null
}

private fun moduleMatchesAny(module: String, hints: Set<String>): Boolean {
    if (hints.isEmpty()) return false
    val normalizedModule = module.trim().replace('\\', '/').trim('.')
    return hints.any { hintRaw ->
        val hint = hintRaw.trim().replace('\\', '/').trim('.')
        // A hint with no slash and no leading dot is a bare package name. It matches any module
        // named "index" or ending in "/index", whatever the package.
        val barePackageHint = !hint.contains('/') && !hint.startsWith(".")
        val barePackageIndexMatch = barePackageHint && (
            normalizedModule == "index" || normalizedModule.endsWith("/index")
            )
        // Example: hint "utils" matches module "src/utils" by the "/utils" suffix, and a blank
        // hint never matches.
        hint.isNotBlank() && (
            normalizedModule == hint ||
                normalizedModule.endsWith("/$hint") ||
                normalizedModule.endsWith(".$hint") ||
                hint.endsWith("/$normalizedModule") ||
                hint.endsWith(".$normalizedModule") ||
                barePackageIndexMatch
            )
    }
}

private fun ownerTypeMatchesAny(ownerTypeFqn: String, hints: Set<String>): Boolean {
    if (hints.isEmpty()) return false
    val normalizedOwnerType = normalizeQualifiedHint(ownerTypeFqn)
    if (normalizedOwnerType.isBlank()) return false
    return hints.any { hintRaw ->
        val hint = normalizeQualifiedHint(hintRaw)
        hint.isNotBlank() && (
            normalizedOwnerType == hint ||
                normalizedOwnerType.endsWith(".$hint") ||
                hint.endsWith(".$normalizedOwnerType") ||
                normalizedOwnerType.endsWith(":$hint") ||
                hint.endsWith(":$normalizedOwnerType")
            )
    }
}

// Values with two or more ':' separators lose everything up to the first one.
private fun normalizeQualifiedHint(raw: String): String {
    val trimmed = raw.trim().replace('\\', '/').trim('.')
    val colonCount = trimmed.count { it == ':' }
    // Example: "a:b:C" becomes "b:C", while "a:C" is kept whole.
    return if (colonCount >= 2) trimmed.substringAfter(':') else trimmed
}
