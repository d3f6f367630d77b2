/*
 * Turns each project type's declared supertype references into outgoing extends edges in the
 * store, then derives the inbound index by inverting every stored outgoing edge. resolveSubset
 * picks the affected types and builds one lookup that merges project types with external types. It
 * groups each type's supers by trimmed simple name across all its parts and collects candidates
 * from the same language family for each name. A single candidate is linked directly; several go
 * through disambiguateCandidates, whose helpers filter by qualifier text, files, outer type chain,
 * import hints and module segments. Two per-call caches are shared by all affected types, and the
 * store is committed only after the inbound rebuild.
 */
package renvonia.resolve

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.SuperRef
import renvonia.api.TypeSymbol
import renvonia.store.ExtendsEdge
import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalTypeCore
import renvonia.store.GraphStore
import renvonia.store.codec.ExtendsEdgeCodec
import renvonia.util.NameNormalizer

/**
 * Resolves supertype references into outgoing extends edges and rebuilds the inbound edge index.
 */
class InheritanceResolver(private val store: GraphStore) {

    /**
     * One place where a simple supertype name is written, with the file it came from, so later
     * stages can test same-file candidates and read that file's import hints.
     */
    private data class SuperOccurrence(
        val fileId: Long,
        val superRef: SuperRef,
    )

    /**
     * Coarse grouping used so that a supertype is only matched against candidates of a compatible
     * language: a Kotlin type may extend a Java type but not a TypeScript one.
     */
    private enum class LangFamily {
        JVM,
        ECMA,
        CSHARP
    }

    /**
     * Resolves inheritance edges for all types and returns the resolution stats.
     */
    fun resolve(): InheritanceStats {
        // Passing every project type id as explicit makes every type affected, so the super-name
        // scan is skipped; the refresh's affected-id set is discarded here.
        val allTypeIds = store.allTypeSymbols().map { it.id }.toSet()
        return resolveSubset(explicitTypeIds = allTypeIds, affectedSuperSimpleNames = emptySet()).stats
    }

    /**
     * Rebuilds inheritance edges only for [explicitTypeIds] and types whose supertypes reference
     * any of [affectedSuperSimpleNames]. Also rebuilds the whole incoming edge index.
     */
    fun resolveSubset(
        explicitTypeIds: Set<Long>,
        affectedSuperSimpleNames: Set<String>,
    ): InheritanceRefreshResult {
        // Counters are per distinct simple name per type, not per edge: a name that resolves to a
        // parent already added still counts as resolved.
        var resolved = 0
        var ambiguous = 0
        var unresolved = 0

        val projectTypes = store.allTypeSymbols().toList()
        // A type is affected if listed explicitly or if any of its parts declares a super whose
        // trimmed simple name is in the affected set; the second check reads the parts of every
        // type that is not listed explicitly.
        val affectedTypes = projectTypes.filter { type ->
            type.id in explicitTypeIds || typeHasAffectedSuperSimpleName(type.id, affectedSuperSimpleNames)
        }
        // Even with nothing to re-resolve, the inbound index is still rebuilt from the current
        // outgoing edges and the store committed, and the result has zero stats and no affected
        // ids.
        if (affectedTypes.isEmpty()) {
            rebuildIncomingEdges()
            store.commit()
            return InheritanceRefreshResult(InheritanceStats(0, 0, 0), emptySet())
        }

        // Mutable lookup seeded with project types; external types are added below, and an
        // external id equal to a project id would replace that entry.
        val typeById = projectTypes.associateByTo(linkedMapOf<Long, TypeSymbol>()) { it.id }
        // External types are indexed here by exact simple name, because the store's simple-name
        // index is read only for project types in this code.
        val externalTypeIdsBySimpleName = linkedMapOf<String, MutableList<Long>>()
        store.allExternalTypeCores()
            .map(::externalCandidateType)
            .forEach { external ->
                typeById[external.id] = external
                externalTypeIdsBySimpleName.getOrPut(external.simpleName) { mutableListOf() }.add(external.id)
            }
        // Caches filled lazily by disambiguateCandidates and reused by every affected type in this
        // call.
        val importHintsByFile = hashMapOf<Long, Map<String, Set<String>>>()
        val typeFileIdsByTypeId = hashMapOf<Long, Set<Long>>()

        // Types are handled in fqn order; each type's edges are computed on their own, so only the
        // order of store writes depends on this.
        affectedTypes
            .sortedBy { it.fqn }
            .forEach { type ->
                val typePartIds = store.getPackedLong(store.typePartIdsByTypeId, type.id)
                val typeParts = typePartIds.asList().mapNotNull { id -> store.getTypePart(id) }
                // A linked map keeps names in first-seen order, so edges are emitted in
                // declaration order across parts.
                val supersBySimpleName = linkedMapOf<String, MutableList<SuperOccurrence>>()

                for (part in typeParts) {
                    for (superRef in part.supers) {
                        val simpleName = superRef.simpleName.trim()
                        // Names that are blank after trimming are skipped and count in none of the
                        // stats.
                        if (simpleName.isBlank()) continue
                        supersBySimpleName.getOrPut(simpleName) { mutableListOf() }
                            .add(SuperOccurrence(fileId = part.fileId, superRef = superRef))
                    }
                }

                val outEdges = mutableListOf<ExtendsEdge>()
                // Guards against two different simple names resolving to the same parent, which
                // would otherwise emit duplicate edges.
                val addedParents = linkedSetOf<Long>()
                val ownerFamily = languageFamily(type.lang)

                // Candidates are the project ids from the simple-name index plus external ids of
                // the same name, minus the type itself, minus ids missing from the lookup or in
                // another language family, deduplicated.
                supersBySimpleName.forEach { (simpleName, occurrences) ->
                    val candidates = (store.getPackedLong(store.typeIdsBySimpleName, simpleName) + externalTypeIdsBySimpleName[simpleName].orEmpty())
                        .filter { it != type.id }
                        .filter { candidateId ->
                            typeById[candidateId]?.let { candidate ->
                                languageFamily(candidate.lang) == ownerFamily
                            } ?: false
                        }
                        .distinct()

                    // No candidate counts one unresolved name and adds no edge.
                    if (candidates.isEmpty()) {
                        unresolved++
                        return@forEach
                    }

                    // A lone candidate is linked without checking qualifiers or imports; both
                    // linking branches tag the edge with the same match kind ordinal.
                    if (candidates.size == 1) {
                        val parentId = candidates.first()
                        val edge = ExtendsEdge(parentId, MatchKind.FULL_MODULE_NAMESPACE_HINT.ordinal)
                        if (addedParents.add(parentId)) {
                            outEdges.add(edge)
                        }
                        resolved++
                        return@forEach
                    }

                    // With several candidates the helper returns one id or null; null counts as
                    // ambiguous and adds no edge.
                    val disambiguated = disambiguateCandidates(
                        ownerType = type,
                        occurrences = occurrences,
                        candidateTypeIds = candidates,
                        typeById = typeById,
                        importHintsByFile = importHintsByFile,
                        typeFileIdsByTypeId = typeFileIdsByTypeId
                    )
                    if (disambiguated != null) {
                        val edge = ExtendsEdge(disambiguated, MatchKind.FULL_MODULE_NAMESPACE_HINT.ordinal)
                        if (addedParents.add(disambiguated)) {
                            outEdges.add(edge)
                        }
                        resolved++
                    } else {
                        ambiguous++
                    }
                }

                // The outgoing list is overwritten, so an affected type with no resolved supers
                // ends with an empty encoded list, while types that are not affected keep their
                // stored edges.
                store.extendsOutByTypeId[type.id] = ExtendsEdgeCodec.encode(outEdges)
            }

        // Runs after all outgoing writes so the inverted index reflects them.
        rebuildIncomingEdges()

        store.commit()
        return InheritanceRefreshResult(
            stats = InheritanceStats(resolved = resolved, ambiguous = ambiguous, unresolved = unresolved),
            affectedTypeIds = affectedTypes.mapTo(mutableSetOf()) { it.id }
        )
    }

    /**
     * Presents an external type as a TypeSymbol so candidate filtering and disambiguation treat it
     * like a project type; its module comes from the fqn, or from moduleOrAssembly when that is
     * blank.
     */
    private fun externalCandidateType(external: ExternalTypeCore): TypeSymbol =
        TypeSymbol(
            id = external.id,
            lang = when (external.langFamily) {
                // Each external family maps to a language that languageFamily puts back into the
                // matching family: JVM to JVM, DOTNET to CSHARP, NPM to ECMA.
                ExternalLangFamily.JVM -> Lang.JAVA
                ExternalLangFamily.DOTNET -> Lang.CSHARP
                ExternalLangFamily.NPM -> Lang.TYPESCRIPT
            },
            fqn = external.fqn,
            simpleName = external.simpleName,
            module = moduleOfTypeFqn(external.fqn).ifBlank { external.moduleOrAssembly },
            kind = external.kind,
        )

    private fun typeHasAffectedSuperSimpleName(typeId: Long, affectedSuperSimpleNames: Set<String>): Boolean {
        // An empty set returns early, so a full resolve reads no type parts here.
        if (affectedSuperSimpleNames.isEmpty()) return false
        return store.getPackedLong(store.typePartIdsByTypeId, typeId)
            .asSequence()
            .mapNotNull { id -> store.getTypePart(id) }
            .flatMap { part -> part.supers.asSequence() }
            .map { superRef -> superRef.simpleName.trim() }
            .any { simpleName -> simpleName.isNotBlank() && simpleName in affectedSuperSimpleNames }
    }

    /**
     * The inbound edge reuses the ExtendsEdge shape with its parent field holding the child id,
     * stored under the parent's key, and keeps the match kind of the outgoing edge.
     */
    private fun rebuildIncomingEdges() {
        val inIndex = store.extendsInByTypeId
        // Clearing first drops entries for parents that no longer have any child.
        inIndex.clear()
        val outIndex = store.extendsOutByTypeId
        val rebuilt = linkedMapOf<Long, MutableList<ExtendsEdge>>()
        outIndex.forEach { (childId: Long, encoded: ByteArray) ->
            ExtendsEdgeCodec.decode(encoded).forEach { edge ->
                rebuilt.getOrPut(edge.parentTypeId) { mutableListOf() }.add(ExtendsEdge(childId, edge.matchKindOrdinal))
            }
        }
        // The sort key parentTypeId holds the child id here, so children 7 and 5 extending parent
        // 3 give an inbound list for 3 ordered as 5, 7.
        rebuilt.forEach { (parentId: Long, edges: MutableList<ExtendsEdge>) ->
            inIndex[parentId] = ExtendsEdgeCodec.encode(edges.sortedBy { it.parentTypeId })
        }
    }

    /**
     * Narrows the candidates step by step (explicit qualifiers, same file, same outer type,
     * import aliases, module affinity, same module) and returns the first unique match.
     */
    private fun disambiguateCandidates(
        ownerType: TypeSymbol,
        occurrences: List<SuperOccurrence>,
        candidateTypeIds: List<Long>,
        typeById: Map<Long, TypeSymbol>,
        importHintsByFile: MutableMap<Long, Map<String, Set<String>>>,
        typeFileIdsByTypeId: MutableMap<Long, Set<Long>>,
    ): Long? {
        // Every stage narrows only when its filter keeps at least one candidate; an empty result
        // leaves the set unchanged for the next stage.
        var narrowed = candidateTypeIds.toSet()

        // Qualifiers are collected from every occurrence, e.g. raw text "pkg.Base(x)" gives "pkg".
        val explicitQualifiers = occurrences
            .mapNotNull { occurrence -> qualifierFromSuperRaw(occurrence.superRef.rawText) }
            .toSet()
        narrowed = narrowByQualifierSet(narrowed, explicitQualifiers, typeById)
        if (narrowed.size == 1) return narrowed.first()

        // A candidate's file ids come from all its stored parts and are cached; a candidate with
        // no parts has no files and never matches here.
        val occurrenceFileIds = occurrences.map { it.fileId }.toSet()
        if (occurrenceFileIds.isNotEmpty()) {
            val sameFileCandidates = narrowed
                .filter { candidateTypeId ->
                    val fileIds = typeFileIdsByTypeId.getOrPut(candidateTypeId) {
                        store.getPackedLong(store.typePartIdsByTypeId, candidateTypeId)
                            .asSequence()
                            .mapNotNull { partId -> store.getTypePart(partId)?.fileId }
                            .toSet()
                    }
                    fileIds.any { fileId -> fileId in occurrenceFileIds }
                }
                .toSet()
            if (sameFileCandidates.size == 1) return sameFileCandidates.first()
            if (sameFileCandidates.isNotEmpty()) narrowed = sameFileCandidates
        }

        // Text after the last ':' is the type chain and its part before the last '.' the enclosing
        // chain: "mod:Outer.Inner" gives "Outer", and a top-level type gives an empty chain that
        // skips this stage.
        val ownerTypeChain = ownerType.fqn.substringAfterLast(':')
        val ownerOuterChain = ownerTypeChain.substringBeforeLast('.', "")
        if (ownerOuterChain.isNotBlank()) {
            val sameOuterCandidates = narrowed.filter { candidateId ->
                val fqn = typeById[candidateId]?.fqn?.substringAfterLast(':') ?: return@filter false
                // The trailing dot stops "Outer" from matching a sibling named "OuterX".
                fqn.startsWith("$ownerOuterChain.")
            }.toSet()
            if (sameOuterCandidates.size == 1) return sameOuterCandidates.first()
            if (sameOuterCandidates.isNotEmpty()) narrowed = sameOuterCandidates
        }

        // For qualifier "alias.Sub" the hints under both "alias" and "alias.Sub" are gathered;
        // each file's hints are loaded once and cached by file id.
        val aliasModuleHints = occurrences
            .flatMap { occurrence ->
                val qualifier = qualifierFromSuperRaw(occurrence.superRef.rawText) ?: return@flatMap emptyList()
                val alias = qualifier.substringBefore('.').trim()
                if (alias.isBlank()) return@flatMap emptyList()
                val hints = importHintsByFile.getOrPut(occurrence.fileId) {
                    collectImportHints(occurrence.fileId)
                }
                buildSet {
                    addAll(hints[alias].orEmpty())
                    if (qualifier != alias) {
                        addAll(hints[qualifier].orEmpty())
                    }
                }.toList()
            }
            .toSet()
        if (aliasModuleHints.isNotEmpty()) {
            val aliasMatched = narrowed.filter { candidateId ->
                val candidate = typeById[candidateId] ?: return@filter false
                moduleMatchesAny(candidate.module, aliasModuleHints)
            }.toSet()
            if (aliasMatched.size == 1) return aliasMatched.first()
            if (aliasMatched.isNotEmpty()) narrowed = aliasMatched
        }

        // Looser alias test: the lowercase first qualifier segment is compared with the candidate
        // module's last path segment without its extension, e.g. module "src/utils/http.ts" gives
        // "http" and qualifier "Http.Client" gives alias "http", so they match.
        val qualifierAliases = explicitQualifiers
            .map { qualifier -> qualifier.substringBefore('.').trim().lowercase() }
            .filter { alias -> alias.isNotBlank() }
            .toSet()
        if (qualifierAliases.isNotEmpty()) {
            val aliasNameMatched = narrowed.filter { candidateId ->
                val candidate = typeById[candidateId] ?: return@filter false
                val moduleTail = candidate.module
                    .trim()
                    .replace('\\', '/')
                    .substringAfterLast('/')
                    .let { tail -> tail.substringBeforeLast('.', tail) }
                    .lowercase()
                qualifierAliases.any { alias ->
                    moduleTail == alias || moduleTail.startsWith(alias) || moduleTail.contains(alias)
                }
            }.toSet()
            if (aliasNameMatched.size == 1) return aliasNameMatched.first()
            if (aliasNameMatched.isNotEmpty()) narrowed = aliasNameMatched
        }

        // Import hints keyed by the super's untrimmed simple name supply qualifiers, which are
        // matched like explicit ones.
        val importQualifiers = occurrences
            .flatMap { occurrence ->
                val importsByName = importHintsByFile.getOrPut(occurrence.fileId) {
                    collectImportHints(occurrence.fileId)
                }
                importsByName[occurrence.superRef.simpleName].orEmpty()
            }
            .toSet()
        narrowed = narrowByQualifierSet(narrowed, importQualifiers, typeById)
        if (narrowed.size == 1) return narrowed.first()

        // Candidates are grouped by how many leading dot segments their module shares with the
        // owner's: owner "a.b.c" with "a.b.d" (2) and "a.x" (1) keeps only "a.b.d"; a best score
        // of zero skips the stage.
        val bestModuleAffinity = narrowed.groupBy { candidateId ->
            val candidate = typeById[candidateId]?.module.orEmpty()
            commonModulePrefixSegments(ownerType.module, candidate)
        }
        val bestAffinityScore = bestModuleAffinity.keys.maxOrNull() ?: 0
        if (bestAffinityScore > 0) {
            val affinityCandidates = bestModuleAffinity[bestAffinityScore].orEmpty().toSet()
            if (affinityCandidates.size == 1) return affinityCandidates.first()
            if (affinityCandidates.isNotEmpty()) narrowed = affinityCandidates
        }

        // Last stage, exact module equality; unlike earlier stages, no match or several matches
        // end in null.
        val sameModule = narrowed.filter { candidateId -> typeById[candidateId]?.module == ownerType.module }.toSet()
        if (sameModule.size == 1) return sameModule.first()

        return null
    }

    private fun narrowByQualifierSet(
        candidateTypeIds: Set<Long>,
        qualifiers: Set<String>,
        typeById: Map<Long, TypeSymbol>,
    ): Set<Long> {
        // Returns the input unchanged when it has one candidate or fewer, when there are no
        // qualifiers, or when no candidate matches any qualifier.
        if (candidateTypeIds.size <= 1 || qualifiers.isEmpty()) return candidateTypeIds
        val matched = candidateTypeIds.filter { candidateId ->
            val candidate = typeById[candidateId] ?: return@filter false
            qualifiers.any { qualifier -> candidateMatchesQualifier(candidate, qualifier) }
        }.toSet()
        return if (matched.isEmpty()) candidateTypeIds else matched
    }

    private fun collectImportHints(fileId: Long): Map<String, Set<String>> =
        store.loadImportHintsForFile(fileId)

    /**
     * Drops any " by " clause, call arguments and a trailing '?', strips generics, then keeps the
     * text before the last '.': "pkg.Base(x) by d" gives "pkg", and an undotted name gives null.
     */
    private fun qualifierFromSuperRaw(rawText: String): String? {
        if (rawText.isBlank()) return null
        val firstPart = rawText.substringBefore(" by ").substringBefore('(').trim()
        val base = firstPart.trimEnd('?')
        if (base.isBlank()) return null
        val withoutGenerics = NameNormalizer.stripGenerics(base)
        val qualifier = withoutGenerics.substringBeforeLast('.', "").trim()
        return qualifier.takeIf { it.isNotBlank() }
    }

    private fun candidateMatchesQualifier(type: TypeSymbol?, qualifierRaw: String): Boolean {
        if (type == null) return false
        val qualifier = qualifierRaw.trim().trim('.')
        if (qualifier.isBlank()) return false

        // The options are the module and the module joined with the enclosing chain: module
        // "com.app" and fqn "com.app:Outer.Inner" give "com.app" and "com.app.Outer", so qualifier
        // "app.Outer" matches as a dotted suffix.
        val typeChain = type.fqn.substringAfterLast(':')
        val ownerChain = typeChain.substringBeforeLast('.', "").trim('.')
        val fullOwnerPath = if (ownerChain.isBlank()) {
            type.module.trim('.')
        } else if (type.module.isBlank()) {
            ownerChain
        } else {
            "${type.module.trim('.')}.$ownerChain"
        }

        val options = linkedSetOf<String>()
        if (type.module.isNotBlank()) options.add(type.module.trim('.'))
        if (fullOwnerPath.isNotBlank()) options.add(fullOwnerPath)

        return options.any { option ->
            option == qualifier || option.endsWith(".$qualifier") || qualifier.endsWith(".$option")
        }
    }

    /**
     * Backslashes become slashes and edge dots are trimmed; module and hint match when equal or
     * when either ends with the other after a '/' or '.', e.g. "src/lib/http" and "lib/http".
     */
    private fun moduleMatchesAny(module: String, hints: Set<String>): Boolean {
        if (hints.isEmpty()) return false
        val normalizedModule = module.trim().replace('\\', '/').trim('.')
        return hints.any { hintRaw ->
            val hint = hintRaw.trim().replace('\\', '/').trim('.')
            if (hint.isBlank()) return@any false
            normalizedModule == hint ||
                normalizedModule.endsWith("/$hint") ||
                normalizedModule.endsWith(".$hint") ||
                hint.endsWith("/$normalizedModule") ||
                hint.endsWith(".$normalizedModule")
        }
    }

    /**
     * Counts equal leading non-blank dot segments; a blank input scores zero, which the affinity
     * stage treats as no signal.
     */
    private fun commonModulePrefixSegments(a: String, b: String): Int {
        if (a.isBlank() || b.isBlank()) return 0
        val left = a.trim().split('.').filter { it.isNotBlank() }
        val right = b.trim().split('.').filter { it.isNotBlank() }
        var i = 0
        val max = minOf(left.size, right.size)
        while (i < max && left[i] == right[i]) i++
        return i
    }

    /**
     * The when is exhaustive, so a new Lang constant fails compilation until it is given a family.
     */
    private fun languageFamily(lang: Lang): LangFamily = when (lang) {
        Lang.JAVA, Lang.KOTLIN -> LangFamily.JVM
        Lang.JAVASCRIPT, Lang.TYPESCRIPT -> LangFamily.ECMA
        Lang.CSHARP -> LangFamily.CSHARP
    }
}
