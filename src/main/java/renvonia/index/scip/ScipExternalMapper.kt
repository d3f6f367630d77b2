/*
 * Resolves SCIP symbols found at source positions to external graph ids, and writes stub types,
 * methods and properties into the GraphStore when the planner asks for them. map groups candidate
 * positions by file and indexes that file's hot refs by callee-name range. It then hands each
 * position to mapOne, which parses the symbol, narrows the colocated refs and applies one planner
 * decision per surviving ref. Decisions flow through applyDecision into the write helpers, which
 * check for an existing core row by id before writing it. One mutable stats object is shared by
 * every step and by the lookup, and is frozen only when the result is built.
 */
package renvonia.index.scip

import renvonia.api.PropertyAccessorDirection
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.TypeKind
import renvonia.store.CompilerResolution
import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalMethodCore
import renvonia.store.ExternalMethodTypeSig
import renvonia.store.ExternalPropertyAccessors
import renvonia.store.ExternalPropertyCore
import renvonia.store.ExternalPropertyTypeSig
import renvonia.store.ExternalSymbolVisibility
import renvonia.store.ExternalTypeCore
import renvonia.store.GraphStore

object ScipExternalMapper {

    fun map(
        store: GraphStore,
        candidates: Map<ScipPositionKey, String>,
    ): ScipExternalMapResult {
        // stats is shared with the store-backed lookup, which records its own counters on it.
        val stats = MutableScipExternalMapStats()
        val lookup = StoreBackedScipExternalLookup(store, stats)
        val resolutions = LinkedHashMap<ScipPositionKey, CompilerResolution>(candidates.size)
        val resolutionsByPosition = LinkedHashMap<ScipPositionKey, Map<Long, CompilerResolution>>(candidates.size)

        // Group candidates by file so each file's refs are loaded and indexed once.
        for ((relPath, entries) in candidates.entries.groupBy({ it.key.relativePath }, { it.key to it.value })) {
            // Keys drop the end line, so a ref is found by its start line plus its start and end
            // columns only; mapOne builds the same three-part key from the position.
            val refsByRange = store.hotRefsInFile(relPath).groupBy {
                RefRangeKey(
                    it.calleeNameRange.start.line0,
                    it.calleeNameRange.start.col0,
                    it.calleeNameRange.end.col0,
                )
            }
            for ((posKey, symbol) in entries) {
                val matchingResolutions = mapOne(store, lookup, refsByRange, posKey, symbol, stats)
                // With no surviving ref the position still gets a resolution carrying only the raw
                // symbol as external identity, so every candidate key appears in resolutions.
                val primaryResolution = matchingResolutions.firstOrNull()?.resolution ?: CompilerResolution(externalIdentity = symbol)
                resolutions[posKey] = primaryResolution
                // Keyed by source ref id; empty when nothing matched, otherwise one entry per
                // accessor direction that survived selectMatchingRefs.
                resolutionsByPosition[posKey] = matchingResolutions.associate { it.sourceRefId to it.resolution }
            }
        }

        return ScipExternalMapResult(
            resolutions = resolutions,
            resolutionsByPosition = resolutionsByPosition,
            stats = stats.toImmutable(),
        )
    }

    /**
     * Returns one mapped resolution per ref chosen by selectMatchingRefs; an empty list makes map
     * fall back to the symbol-only identity.
     */
    private fun mapOne(
        store: GraphStore,
        lookup: ScipExternalLookup,
        refsByRange: Map<RefRangeKey, List<Ref>>,
        posKey: ScipPositionKey,
        symbol: String,
        stats: MutableScipExternalMapStats,
    ): List<ScipMappedResolution> {
        // selectMatchingRefs parses the same symbol again.
        when (ScipSymbolGrammar.parse(symbol)) {
            is ScipSymbolParseResult.Unparseable -> {
                // Unparseable symbols stop here, before the planner, so they are counted once and
                // never lead to stub writes.
                stats.unparseable++
                return emptyList()
            }
            is ScipSymbolParseResult.Parsed -> Unit
        }
        stats.parsed++

        val refs = refsByRange[RefRangeKey(posKey.line0, posKey.startCol0, posKey.endCol0)] ?: emptyList()

        val matchingRefs = selectMatchingRefs(symbol, refs, stats)

        // Without a colocated ref the planner's decision is still applied so its stats are counted.
        if (matchingRefs.isEmpty()) {
            // The planner may still return a Stub here, so writes can happen, but the returned
            // resolution is dropped and map uses the symbol-only fallback.
            applyDecision(store, ScipExternalMappingPlanner.decide(symbol, colocatedRef = null, lookup), stats, symbol)
            return emptyList()
        }

        // Each ref gets its own planner call with its kind, callee name, arg count and direction,
        // so a getter ref and a setter ref at one position can resolve to different ids.
        return matchingRefs.map { ref ->
            val refInfo = ScipColocatedRefInfo(ref.kind, ref.calleeName, ref.argCount, ref.propertyAccessorDirection)
            ScipMappedResolution(
                sourceRefId = ref.id,
                resolution = applyDecision(store, ScipExternalMappingPlanner.decide(symbol, refInfo, lookup), stats, symbol)
                    .copy(sourceRefId = ref.id),
            )
        }
    }

    /**
     * Narrows refs by the symbol's terminal descriptor and falls back to the wider list whenever a
     * filter leaves nothing. It then requires agreement within each accessor-direction group. The
     * result holds at most one ref per direction (null, GETTER, SETTER), so at most three.
     */
    private fun selectMatchingRefs(symbol: String, refs: List<Ref>, stats: MutableScipExternalMapStats): List<Ref> {
        val terminal = (ScipSymbolGrammar.parse(symbol) as? ScipSymbolParseResult.Parsed)?.symbol?.terminal
        val grouped = when (terminal) {
            is ScipDescriptor.Type -> {
                // For a type symbol, constructor calls are preferred; with none at the range,
                // every ref there is kept.
                val ctorRefs = refs.filter { it.kind == RefKind.CTOR_CALL }
                if (ctorRefs.isEmpty()) refs else ctorRefs
            }
            is ScipDescriptor.Method -> {
                val candidates = refs.filter {
                    // Accessor refs are excluded; a constructor call is kept whatever its callee
                    // name.
                    it.propertyAccessorDirection == null && (it.calleeName == terminal.name || it.kind == RefKind.CTOR_CALL)
                }
                if (candidates.isEmpty()) refs else candidates
            }
            is ScipDescriptor.Term -> {
                val accessors = refs.filter { ref ->
                    when (ref.propertyAccessorDirection) {
                        null -> false
                        // For a term named count, only a getter ref called get_count or a setter
                        // ref called set_count is kept; these are the names writePropertyStub
                        // gives accessor stubs.
                        PropertyAccessorDirection.GETTER -> ref.calleeName == "get_${terminal.name}"
                        PropertyAccessorDirection.SETTER -> ref.calleeName == "set_${terminal.name}"
                    }
                }
                if (accessors.isNotEmpty()) {
                    accessors
                } else {
                    // Without matching accessors, plain non-accessor CALL refs are tried next,
                    // then every ref.
                    val calls = refs.filter { it.kind == RefKind.CALL && it.propertyAccessorDirection == null }
                    if (calls.isEmpty()) refs else calls
                }
            }
            else -> refs
        }

        val byDirection = grouped.groupBy { it.propertyAccessorDirection }
        // Refs in one direction group must agree on kind, callee name and arg count. For example,
        // a CALL foo with 1 arg and a CALL foo with 2 args at the same range make the whole
        // position ambiguous, even if another direction group agrees.
        val anyDisagrees = byDirection.values.any { group ->
            group.map { Triple(it.kind, it.calleeName, it.argCount) }.distinct().size > 1
        }
        if (anyDisagrees) {
            stats.ambiguousColocatedRefs++
            return emptyList()
        }

        // Agreeing refs differ only in id, so the lowest id stands for the group; empty input
        // returns an empty list without counting ambiguity.
        return byDirection.values.map { group -> group.minBy { it.id } }
    }

    // Exhaustive `when` over the sealed MapDecision: adding a future variant must fail to compile here.
    private fun applyDecision(
        store: GraphStore,
        decision: MapDecision,
        stats: MutableScipExternalMapStats,
        symbol: String,
    ): CompilerResolution = when (decision) {
        is MapDecision.MatchExisting -> {
            // Every matched-existing decision bumps the type counter, and method, property and
            // constructor decisions bump their own counter as well, so mappedExistingType counts
            // more than types alone.
            stats.mappedExistingType++
            when (decision.kind) {
                ScipMemberKind.METHOD -> stats.mappedExistingMethod++
                ScipMemberKind.PROPERTY -> stats.mappedExistingProperty++
                ScipMemberKind.CONSTRUCTOR -> stats.ctorMapped++
                else -> Unit
            }
            CompilerResolution(decision.targetId)
        }
        is MapDecision.Stub -> {
            // The owner is resolved first because the member stub needs its id, which may be a
            // reused row whose id differs from the spec's.
            val ownerTypeId = resolveOwnerForWrite(store, decision.owner, stats)
            val targetId = writeMemberStub(store, ownerTypeId, decision.member, symbol, stats)
            CompilerResolution(targetId)
        }
        is MapDecision.Skip -> {
            bumpSkipStat(decision.reason, stats)
            // A skip keeps the raw symbol as external identity, the same shape as the fallback in
            // map.
            CompilerResolution(externalIdentity = symbol)
        }
    }

    private fun resolveOwnerForWrite(
        store: GraphStore,
        owner: ScipOwnerResolution,
        stats: MutableScipExternalMapStats,
    ): Long = when (owner) {
        is ScipOwnerResolution.Existing -> {
            // Using an existing owner also counts toward mappedExistingType, alongside
            // MatchExisting decisions.
            stats.mappedExistingType++
            owner.ownerTypeId
        }
        is ScipOwnerResolution.StubType -> writeTypeStubIfAbsent(store, owner.spec, stats)
    }

    /**
     * Returns the owner type id to hang members on: a matching stored type with the same FQN, else
     * spec.id, writing a new row only when that id is free.
     */
    private fun writeTypeStubIfAbsent(
        store: GraphStore,
        spec: ScipTypeStubSpec,
        stats: MutableScipExternalMapStats,
    ): Long {
        // Reuse an existing type with this FQN whose language family and package identity match the spec.
        val existing = store.externalTypeIdsForFqn(spec.fqn).filter { id ->
            store.getExternalTypeCore(id).matchesScipOwner(spec.langFamily, spec.packageIdentity, npmDeclarationPath = null)
        }.toLongArray()
        if (existing.isNotEmpty()) {
            // When several stored types qualify, the first one wins; this counts as a collision
            // even though nothing is written.
            stats.stubIndexKeyCollision++
            return existing[0]
        }
        // Write-if-absent: a type with this id is already stored.
        if (store.getExternalTypeCore(spec.id) != null) {
            return spec.id
        }
        // New stubs are public with UNKNOWN kind; only FQN, names, arity and module come from the
        // spec.
        store.putExternalTypeCore(
            ExternalTypeCore(
                id = spec.id,
                langFamily = spec.langFamily,
                fqn = spec.fqn,
                simpleName = spec.simpleName,
                genericArity = spec.genericArity,
                moduleOrAssembly = spec.moduleOrAssembly,
                visibility = ExternalSymbolVisibility.PUBLIC,
                kind = TypeKind.UNKNOWN,
            ),
        )
        stats.stubbedType++
        return spec.id
    }

    private fun writeMemberStub(
        store: GraphStore,
        ownerTypeId: Long,
        member: ScipMemberStubSpec,
        symbol: String,
        stats: MutableScipExternalMapStats,
    ): Long = when (member) {
        is ScipMemberStubSpec.Method -> {
            // writeMethodStub may skip the write when the id is already stored, but the target id
            // is returned either way.
            writeMethodStub(
                store,
                ownerTypeId,
                member.targetId,
                member.name,
                member.argCount,
                isConstructor = false,
                scipSymbol = symbol,
                stats = stats,
            )
            member.targetId
        }
        is ScipMemberStubSpec.Ctor -> {
            // Constructors are stored under the name <init>, so they are posted and found by that
            // name and arity.
            writeMethodStub(
                store,
                ownerTypeId,
                member.targetId,
                name = "<init>",
                member.argCount,
                isConstructor = true,
                scipSymbol = symbol,
                stats = stats,
            )
            member.targetId
        }
        is ScipMemberStubSpec.Property -> {
            writePropertyStub(store, ownerTypeId, member, symbol, stats)
            member.targetId
        }
    }

    /**
     * Writes one method stub plus its lookup postings, or nothing at all when the method id is
     * already stored.
     */
    private fun writeMethodStub(
        store: GraphStore,
        ownerTypeId: Long,
        methodId: Long,
        name: String,
        argCount: Int,
        isConstructor: Boolean,
        scipSymbol: String?,
        stats: MutableScipExternalMapStats,
        propertyAccessorDirection: renvonia.api.PropertyAccessorDirection? = null,
    ) {
        // Re-ingest idempotence: if this method_id is already stubbed, skip re-writing so the
        // name and owner postings are not appended twice.
        if (store.getExternalMethodCore(methodId) != null) {
            return
        }
        // Stubs know only an arg count, so total and required params both equal it and varargs is
        // false.
        store.putExternalMethodCore(
            ExternalMethodCore(
                id = methodId,
                ownerTypeId = ownerTypeId,
                name = name,
                isStatic = false,
                visibility = ExternalSymbolVisibility.PUBLIC,
                totalParams = argCount,
                requiredParams = argCount,
                hasVarargs = false,
                isConstructor = isConstructor,
                propertyAccessorDirection = propertyAccessorDirection,
            ),
        )
        // The type signature has a null return type and no parameter types.
        store.putExternalMethodTypeSig(ExternalMethodTypeSig(methodId, null, emptyList()))
        val nameId = store.internName(name)
        store.appendPackedLong(store.extMethodIdsByNameId, nameId, methodId)
        // Three postings make the stub findable by name alone, by name plus arity bucket, and by
        // owner, name and exact arity; the existence check above keeps these appends from
        // repeating.
        store.appendPackedLong(store.extMethodIdsByNameIdArityBucket, store.arityBucketKey(nameId, argCount), methodId)
        store.appendPackedLong(
            store.extMethodIdsByOwnerTypeAndNameIdArity,
            store.extOwnerNameArityKey(ownerTypeId, nameId, argCount),
            methodId,
        )
        if (scipSymbol != null) {
            // For property stubs the getter and setter both record the property's SCIP symbol.
            store.scipSyntheticMethodIdentityById[methodId] = scipSymbol
        }
        // Counted only when a stub is actually written.
        stats.stubbedMethod++
    }

    private fun writePropertyStub(
        store: GraphStore,
        ownerTypeId: Long,
        member: ScipMemberStubSpec.Property,
        symbol: String,
        stats: MutableScipExternalMapStats,
    ) {
        // The property row and its postings are guarded apart from the accessors, so an already
        // stored property still gets any accessor stubs that are absent.
        if (store.getExternalPropertyCore(member.propertyId) == null) {
            store.putExternalPropertyCore(
                ExternalPropertyCore(
                    id = member.propertyId,
                    ownerTypeId = ownerTypeId,
                    name = member.propertyName,
                    isStatic = false,
                    visibility = ExternalSymbolVisibility.PUBLIC,
                ),
            )
            store.putExternalPropertyTypeSig(ExternalPropertyTypeSig(member.propertyId, null))
            val nameId = store.internName(member.propertyName)
            store.appendPackedLong(store.extPropertyIdsByNameId, nameId, member.propertyId)
            store.appendPackedLong(store.extPropertyIdsByOwnerTypeId, ownerTypeId, member.propertyId)
            stats.stubbedProperty++
        }
        // The getter takes no argument and the setter takes one, under the get_ and set_ names
        // that selectMatchingRefs matches.
        writeMethodStub(
            store,
            ownerTypeId,
            member.getterMethodId,
            "get_${member.propertyName}",
            argCount = 0,
            isConstructor = false,
            scipSymbol = symbol,
            stats = stats,
            propertyAccessorDirection = renvonia.api.PropertyAccessorDirection.GETTER,
        )
        writeMethodStub(
            store,
            ownerTypeId,
            member.setterMethodId,
            "set_${member.propertyName}",
            argCount = 1,
            isConstructor = false,
            scipSymbol = symbol,
            stats = stats,
            propertyAccessorDirection = renvonia.api.PropertyAccessorDirection.SETTER,
        )
        // Unlike the writes above, the accessor link is put on every call, not only when the
        // property is new.
        store.putExternalPropertyAccessors(
            ExternalPropertyAccessors(member.propertyId, member.getterMethodId, member.setterMethodId),
        )
    }

    private fun bumpSkipStat(reason: ScipSkipReason, stats: MutableScipExternalMapStats) {
        when (reason) {
            // Unparseable symbols are already counted in mapOne, which returns before the planner
            // is called.
            ScipSkipReason.UNPARSEABLE_SYMBOL -> Unit
            ScipSkipReason.UNSUPPORTED_LANG_FAMILY -> stats.unsupportedLangFamily++
            ScipSkipReason.NO_COLOCATED_REF -> stats.noColocatedRef++
            ScipSkipReason.UNSUPPORTED_TERMINAL_DESCRIPTOR -> stats.unsupportedTerminalDescriptor++
            ScipSkipReason.UNSUPPORTED_FIELD_ACCESS -> stats.unsupportedFieldAccess++
            ScipSkipReason.AMBIGUOUS_MULTIPLE_CANDIDATES -> stats.ambiguousMultipleCandidates++
            ScipSkipReason.PROPERTY_ACCESSOR_MISSING_DIRECTION -> stats.propertyAccessorMissingDirection++
        }
    }

    // Return-value transport only.
    private data class ScipMappedResolution(
        val sourceRefId: Long,
        val resolution: CompilerResolution,
    )
}

/**
 * Marks a moduleOrAssembly made up for stub types; matchesScipOwner compares such identities as
 * whole strings.
 */
private const val SCIP_STUB_PACKAGE_PREFIX = "SCIP-STUB-PACKAGE:"

/**
 * Matches an externally indexed SCIP package to the already-stored external stub identity (the
 * receiver) for that package: the language family must agree and, beyond the coarse family, the
 * stored identity must belong to the same manager-specific package.
 *
 * A stub recorded with the synthetic `SCIP-STUB-PACKAGE:` module identity deduplicates by its
 * upstream package identity alone. Real manager identities are checked structurally rather than
 * compared to reconstructed SCIP display-name strings: Maven member rows carry separate group and
 * artifact coordinates, while SCIP uses one `/`-delimited display name.
 */
internal fun ExternalTypeCore?.matchesScipOwner(
    langFamily: ExternalLangFamily,
    packageIdentity: ScipPackageIdentity,
    npmDeclarationPath: String?
): Boolean {
    val nonNullRow = this ?: return false
    if (nonNullRow.langFamily != langFamily) return false
    if (
        nonNullRow.moduleOrAssembly.startsWith(SCIP_STUB_PACKAGE_PREFIX)
    ) {
        // Synthetic identities compare the whole string with the SCIP package's module identity
        // and skip the manager, name and version checks.
        return nonNullRow.moduleOrAssembly == packageIdentity.moduleOrAssembly
    }

    // Families other than NPM and JVM match on family alone once past the synthetic check.
    return when (langFamily) {
        ExternalLangFamily.NPM -> {
            // All five conditions must hold; a null declaration path never matches.
            packageIdentity.manager == "npm" &&
                nonNullRow.npmPackageName == packageIdentity.packageName &&
                nonNullRow.npmPackageVersion == packageIdentity.packageVersion &&
                npmDeclarationPath != null &&
                nonNullRow.npmDeclarationPath == npmDeclarationPath
        }

        ExternalLangFamily.JVM -> {
            if (packageIdentity.manager != "maven") {
                false
            } else {
                // For example, package name maven/grp/art with version 1 matches a row with group
                // grp, artifact art and version 1; a manager other than maven never matches.
                val coordinates = mavenCoordinates(packageIdentity.packageName)
                coordinates != null &&
                    nonNullRow.mavenGroupId == coordinates.first &&
                    nonNullRow.mavenArtifactId == coordinates.second &&
                    nonNullRow.mavenVersion == packageIdentity.packageVersion
            }
        }

        else -> true
    }
}

/**
 * Splits a Maven display name into group and artifact at its last slash; the name jdk maps to the
 * pair jdk and jdk.
 */
private fun mavenCoordinates(packageName: String): Pair<String, String>? {
    if (packageName == "jdk") return "jdk" to "jdk"
    // The maven/ prefix is dropped only when the name has exactly two slashes: maven/grp/art gives
    // grp and art, while maven/art keeps its prefix and gives maven and art.
    val coordinates = packageName.removePrefix("maven/")
        .takeIf { packageName.startsWith("maven/") && packageName.count { it == '/' } == 2 }
        ?: packageName
    val separator = coordinates.lastIndexOf('/')
    // No slash, a leading slash or a trailing slash yields null, and the JVM check then fails.
    if (separator <= 0 || separator == coordinates.lastIndex) return null
    return coordinates.substring(0, separator) to coordinates.substring(separator + 1)
}
