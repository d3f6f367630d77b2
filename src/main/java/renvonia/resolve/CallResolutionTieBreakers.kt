/*
 * Narrows JavaScript and TypeScript call-target candidates by applying filters in a fixed order:
 * deduplication, then dropping `.d.ts` declarations, then matching the qualifier against the
 * owner, and for unqualified calls the caller's file, owner type and module. Each filter replaces
 * the list only when it leaves at least one candidate. The function returns as soon as one or zero
 * candidates remain. The qualifier helpers strip optional-chaining and non-null operators, then
 * judge from casing, segment count and punctuation whether a qualifier looks like a type, a
 * namespace or a runtime value.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.Ref
import java.util.Locale

internal fun applyJsTsTieBreakers(
    ref: Ref,
    candidates: List<MethodDecl>,
    methodsById: Map<Long, MethodDecl>,
    relPathByFileId: Map<Long, String>
): List<MethodDecl> {
    // Refs in other languages, and refs with a negative argCount, are returned exactly as given.
    if (ref.lang != Lang.JAVASCRIPT && ref.lang != Lang.TYPESCRIPT) return candidates
    if (ref.argCount < 0) return candidates

    val qualifierRaw = ref.qualifierText?.trim().orEmpty()
    val qualifier = normalizeQualifier(qualifierRaw)
    // A TypeScript qualifier such as `Foo` (one segment, uppercase first character) skips
    // deduplication, while `foo`, `Foo.bar` or a blank qualifier go through distinctBy.
    val preserveTypeLikeDuplicates = ref.lang == Lang.TYPESCRIPT &&
        qualifier.isNotBlank() &&
        !qualifier.contains('.') &&
        qualifierRaw.firstOrNull()?.isUpperCase() == true

    var narrowed = if (preserveTypeLikeDuplicates) {
        // A single type-like TS qualifier (`Type.member`) keeps candidates that share
        // (fqn, fileId, ownerTypeId, sig, accessor direction).
        candidates
    } else {
        // Candidates whose joined key matches collapse to their first occurrence, so input order
        // decides which one survives.
        candidates.distinctBy { d ->
            listOf(
                d.fqn,
                d.fileId.toString(),
                d.ownerTypeId?.toString().orEmpty(),
                d.sig.requiredParams.toString(),
                d.sig.totalParams.toString(),
                d.sig.hasVarargs.toString(),
                d.propertyAccessorDirection?.name.orEmpty()
            ).joinToString("|")
        }
    }
    if (narrowed.size <= 1) return narrowed

    // Prefer implementation files over `.d.ts` declarations only when the caller itself
    // is not coming from a declaration file.
    val callerRelPath = relPathByFileId[ref.fileId].orEmpty()
    // An unknown caller path becomes an empty string and counts as a non-declaration file, so
    // declarations are then dropped unless they are all that remain.
    if (!isTypeDeclarationFile(callerRelPath)) {
        val implementationCandidates = narrowed.filterNot { isTypeDeclarationFile(relPathByFileId[it.fileId]) }
        if (implementationCandidates.isNotEmpty()) narrowed = implementationCandidates
    }
    if (narrowed.size <= 1) return narrowed

    val useQualifierOwnerMatch = shouldUseQualifierOwnerMatch(qualifierRaw, qualifier)

    // Prefer explicit qualifier-compatible owner candidates (Type.method()).
    if (useQualifierOwnerMatch && qualifier.isNotBlank()) {
        val qualified = narrowed.filter { candidateMatchesQualifier(it, qualifier) }
        if (qualified.isNotEmpty()) narrowed = qualified
    }
    if (narrowed.size <= 1) return narrowed

    val caller = ref.callerMethodId?.let { methodsById[it] }
    // The locality preferences run only for unqualified calls with a known caller, narrowing to
    // the same file, then the same owner type, then the same module.
    if (caller != null && qualifier.isBlank()) {
        val sameFile = narrowed.filter { it.fileId == caller.fileId }
        if (sameFile.isNotEmpty()) narrowed = sameFile
        if (narrowed.size <= 1) return narrowed

        caller.ownerTypeId?.let { ownerId ->
            val sameOwnerType = narrowed.filter { it.ownerTypeId == ownerId }
            if (sameOwnerType.isNotEmpty()) narrowed = sameOwnerType
        }
        if (narrowed.size <= 1) return narrowed

        val sameModule = narrowed.filter { it.module == caller.module }
        if (sameModule.isNotEmpty()) narrowed = sameModule
    }

    return narrowed
}

internal fun isLikelyRuntimeQualifier(qualifier: String): Boolean {
    if (qualifier.isBlank()) return false
    val firstSegment = qualifier.substringBefore('.')
    if (qualifier.startsWith("this.") || qualifier.startsWith("super.")) return true
    // `this.x` and `super.x` count as runtime values; otherwise the first segment must start
    // lowercase and be longer than three characters, so `client.send` is runtime but `ns.fn` and
    // `Api.fn` are not.
    return firstSegment.firstOrNull()?.isLowerCase() == true && firstSegment.length > 3
}

/**
 * Example: `a?.b!.c?` becomes `a.b.c`, because the trailing `?` is removed before the surrounding
 * dots are trimmed.
 */
internal fun normalizeQualifier(qualifierRaw: String): String =
    qualifierRaw.trim()
        .replace("?.", ".")
        .replace("!.", ".")
        .trimEnd('?')
        .trim('.')

internal fun shouldUseModuleNamespaceHeuristic(
    qualifier: String,
    fileImportHints: Map<String, Set<String>>
): Boolean {
    if (qualifier.isBlank()) return false
    if (qualifier.startsWith("this.") || qualifier.startsWith("super.")) return false

    // Guard against obviously non-namespace expressions.
    if (qualifier.any { it in "()[]{}?:`'\""}) return false

    val segments = qualifier.split('.').filter { it.isNotBlank() }
    if (segments.isEmpty()) return false

    val first = segments.first()
    // The result is true when the first segment is an imported name, when any segment is
    // capitalized, or when there are three or more segments, as in `a.b.c`.
    if (fileImportHints.containsKey(first)) return true
    if (segments.any { it.firstOrNull()?.isUpperCase() == true }) return true
    return segments.size >= 3
}

private fun isTypeDeclarationFile(relPath: String?): Boolean {
    // A null or blank path gives false.
    val rel = relPath?.trim().orEmpty().replace('\\', '/')
    return rel.endsWith(".d.ts")
}

private fun candidateMatchesQualifier(candidate: MethodDecl, qualifier: String): Boolean {
    if (qualifier.isBlank()) return false
    val qualifierNorm = normalizeForQualifierMatch(qualifier)
    if (qualifierNorm.isBlank()) return false

    val candidateOptions = buildQualifierOptions(candidate)
        .map { normalizeForQualifierMatch(it) }

    // Matching ignores case and allows suffixes on dot boundaries, so qualifier `Foo` matches
    // option `pkg.foo`, and qualifier `app.pkg.foo` matches option `pkg.foo`.
    return candidateOptions.any { option ->
        option == qualifierNorm ||
            option.endsWith(".$qualifierNorm") ||
            qualifierNorm.endsWith(".$option")
    }
}

private fun buildQualifierOptions(candidate: MethodDecl): Set<String> {
    // For ownerTypeFqn `mod:pkg.Foo` and module `src/util`, the options are `pkg.Foo`, `Foo`,
    // `src.util`, `util` and `src.util.pkg.Foo`.
    val ownerFqnRaw = candidate.ownerTypeFqn.substringAfterLast(':').trim('.')
    val ownerTail = ownerFqnRaw.substringAfterLast('.', ownerFqnRaw).trim('.')
    val moduleRaw = candidate.module.replace('\\', '.').replace('/', '.').trim('.')
    val moduleTail = moduleRaw.substringAfterLast('.', moduleRaw).trim('.')
    val ownerModuleCombo = when {
        ownerFqnRaw.isBlank() -> moduleRaw
        moduleRaw.isBlank() -> ownerFqnRaw
        else -> "$moduleRaw.$ownerFqnRaw"
    }
    return linkedSetOf(ownerFqnRaw, ownerTail, moduleRaw, moduleTail, ownerModuleCombo)
        .filter { it.isNotBlank() }
        .toSet()
}

private fun normalizeForQualifierMatch(value: String): String =
    value.trim()
        .replace("?.", ".")
        .replace("!.", ".")
        .replace('/', '.')
        .replace('\\', '.')
        .trim('.')
        .lowercase(Locale.US)

private fun shouldUseQualifierOwnerMatch(qualifierRaw: String, qualifierNormalized: String): Boolean {
    if (qualifierNormalized.isBlank()) return false
    if (qualifierRaw.trim().startsWith("this") || qualifierRaw.trim().startsWith("super")) return false

    // Guard against non-type qualifiers and call-chain artifacts (`foo().bar`,
    // `arr[0].baz`, etc.).
    if (qualifierRaw.any { it in "()[]{}?:`'\"" }) return false

    val segments = qualifierNormalized.split('.').filter { it.isNotBlank() }
    if (segments.isEmpty()) return false
    // A single segment qualifies only if it is capitalized, such as `Foo`; for multiple segments,
    // `ns.feature` passes on its short root, while `client.api` fails.
    if (segments.size == 1) return segments.first().firstOrNull()?.isUpperCase() == true

    // Multi-level qualifier: allow only type-like root (`Type.member`) or short roots
    // (`ns.feature.member`).
    val first = segments.first()
    return first.firstOrNull()?.isUpperCase() == true || first.length <= 3
}
