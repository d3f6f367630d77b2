/*
 * Turns one external SCIP symbol, plus the reference recorded at the same spot, into a
 * MapDecision: bind to an existing member, create a stub, or skip with a reason. decide parses the
 * symbol and picks the language family. It then sends the terminal descriptor to the constructor,
 * method or term handler. Each handler first resolves the owner type (an existing type by FQN,
 * otherwise a type stub) and then asks the lookup for candidates by owner, name and arity. The
 * object keeps no state; every input arrives through the arguments and the ScipExternalLookup
 * queries.
 */
package renvonia.index.scip

import renvonia.api.PropertyAccessorDirection
import renvonia.api.RefKind
import renvonia.store.ExternalLangFamily

/**
 * Pure symbol + colocated-ref resolution for external SCIP symbols.
 */
internal object ScipExternalMappingPlanner {
    /**
     * Checks run in a fixed order: parse failure, then unsupported language family, then a missing
     * colocated ref. So an unparseable symbol is reported as UNPARSEABLE_SYMBOL even when no ref
     * exists.
     */
    fun decide(
        rawSymbol: String,
        colocatedRef: ScipColocatedRefInfo?,
        lookup: ScipExternalLookup,
    ): MapDecision {
        val parsedResult = ScipSymbolGrammar.parse(rawSymbol)
        if (parsedResult is ScipSymbolParseResult.Unparseable) {
            return MapDecision.Skip(ScipSkipReason.UNPARSEABLE_SYMBOL)
        }
        // Any parse result other than Unparseable is treated as Parsed; a different result type
        // would throw ClassCastException here.
        val parsed = (parsedResult as ScipSymbolParseResult.Parsed).symbol
        val langFamily = parsed.externalLangFamilyOrNull()
            ?: return MapDecision.Skip(ScipSkipReason.UNSUPPORTED_LANG_FAMILY)

        // Every handler below needs the ref's kind and argCount, so without a colocated ref there
        // is nothing to match against.
        if (colocatedRef == null) {
            return MapDecision.Skip(ScipSkipReason.NO_COLOCATED_REF)
        }
        return when (val terminal = parsed.terminal) {
            is ScipDescriptor.Type ->
                decideConstructor(parsed, colocatedRef, langFamily, lookup)
            is ScipDescriptor.Method ->
                decideMethod(rawSymbol, parsed, terminal, colocatedRef, langFamily, lookup)
            is ScipDescriptor.Term ->
                decideTerm(rawSymbol, parsed, terminal, colocatedRef, langFamily, lookup)
            is ScipDescriptor.Namespace,
            is ScipDescriptor.TypeParameter,
            is ScipDescriptor.Parameter,
            is ScipDescriptor.Meta,
            -> MapDecision.Skip(ScipSkipReason.UNSUPPORTED_TERMINAL_DESCRIPTOR)
        }
    }

    /**
     * fqn is the npm-style owner name built by npmNativeOwnerFqn; declarationPath is the
     * slash-joined namespace path up to and including the declaration-file descriptor.
     */
    private data class NpmNativeOwner(
        val fqn: String,
        val declarationPath: String,
    )

    /**
     * Unlike the other handlers, the owner here is the whole descriptor list, including the Type
     * terminal itself, passed with ownerPathRaw(true). Candidates are not split into synthetic and
     * native, so any single candidate matches.
     */
    private fun decideConstructor(
        parsed: ParsedScipSymbol,
        ref: ScipColocatedRefInfo,
        langFamily: ExternalLangFamily,
        lookup: ScipExternalLookup,
    ): MapDecision {
        /**
         * A Type terminal is only mapped when the colocated ref is a constructor call; any other
         * ref kind is skipped.
         */
        if (ref.kind != RefKind.CTOR_CALL) {
            return MapDecision.Skip(ScipSkipReason.UNSUPPORTED_TERMINAL_DESCRIPTOR)
        }
        val owner = resolveOwnerType(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerDescriptors = parsed.descriptors,
            ownerPathRaw = parsed.ownerPathRaw(true),
            lookup = lookup,
        )
        val candidates = lookup.methodCandidatesByOwnerNameArity(
            ownerTypeId = owner.ownerTypeId,
            name = CONSTRUCTOR_NAME,
            argCount = ref.argCount,
        )
        return when {
            // One candidate binds, none gives a ctor stub keyed by argCount, and two or more are
            // skipped; for example, two two-argument constructors on the owner give
            // AMBIGUOUS_MULTIPLE_CANDIDATES.
            candidates.size == 1 -> MapDecision.MatchExisting(
                targetId = candidates.single().id,
                kind = ScipMemberKind.CONSTRUCTOR,
            )
            candidates.isEmpty() -> MapDecision.Stub(
                owner = owner,
                member = ScipMemberStubSpec.Ctor(
                    targetId = ScipStubIds.ctorStubId(
                        langFamily = langFamily,
                        packageIdentity = parsed.packageIdentity,
                        ownerPathRaw = parsed.ownerPathRaw(true),
                        argCount = ref.argCount,
                    ),
                    argCount = ref.argCount,
                ),
            )
            else -> MapDecision.Skip(ScipSkipReason.AMBIGUOUS_MULTIPLE_CANDIDATES)
        }
    }

    private fun decideMethod(
        rawSymbol: String,
        parsed: ParsedScipSymbol,
        terminal: ScipDescriptor.Method,
        ref: ScipColocatedRefInfo,
        langFamily: ExternalLangFamily,
        lookup: ScipExternalLookup,
    ): MapDecision {
        // A Method terminal named "<init>" or ".ctor", referenced by a CTOR_CALL with no accessor
        // direction, takes the constructor path. A CTOR_CALL on any other method name falls
        // through to the next check and is skipped.
        if (ref.kind == RefKind.CTOR_CALL &&
            ref.propertyAccessorDirection == null &&
            terminal.name.isConstructorName()
        ) {
            return decideMethodConstructor(rawSymbol, parsed, terminal, ref, langFamily, lookup)
        }
        // Only plain CALL and METHOD_REFERENCE refs reach member resolution; a ref carrying a
        // getter or setter direction is rejected even if its kind is CALL.
        if (ref.kind !in setOf(RefKind.CALL, RefKind.METHOD_REFERENCE) ||
            ref.propertyAccessorDirection != null
        ) {
            return MapDecision.Skip(ScipSkipReason.UNSUPPORTED_TERMINAL_DESCRIPTOR)
        }
        return decideCallableMember(
            rawSymbol = rawSymbol,
            parsed = parsed,
            name = terminal.name,
            disambiguator = terminal.disambiguator,
            ref = ref,
            langFamily = langFamily,
            lookup = lookup,
        )
    }

    /**
     * Here the owner is built from the descriptors before the terminal method. The stub id comes
     * from methodStubId with the symbol's disambiguator, not from ctorStubId, so it differs from
     * the id a Type-terminal constructor would get.
     */
    private fun decideMethodConstructor(
        rawSymbol: String,
        parsed: ParsedScipSymbol,
        terminal: ScipDescriptor.Method,
        ref: ScipColocatedRefInfo,
        langFamily: ExternalLangFamily,
        lookup: ScipExternalLookup,
    ): MapDecision {
        // owner comes from the descriptors before the terminal method.
        val owner = resolveOwnerType(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerDescriptors = parsed.ownerDescriptors,
            ownerPathRaw = parsed.ownerPathRaw(),
            lookup = lookup,
        )
        val candidates = lookup.methodCandidatesByOwnerNameArity(
            ownerTypeId = owner.ownerTypeId,
            name = CONSTRUCTOR_NAME,
            argCount = ref.argCount,
        )
        // Synthetic candidates count only when they were created for this exact raw symbol;
        // synthetic candidates for other symbols are ignored entirely.
        val matchingSynthetic = candidates.filter { it.syntheticScipSymbol == rawSymbol }
        val nativeCandidates = candidates.filter { it.syntheticScipSymbol == null }
        // Example: one native and one matching synthetic give the native one. No native and one
        // matching synthetic give the synthetic one. Two native give a skip. No native and no
        // matching synthetic give a stub.
        return when {
            nativeCandidates.size == 1 -> MapDecision.MatchExisting(
                targetId = nativeCandidates.single().id,
                kind = ScipMemberKind.CONSTRUCTOR,
            )
            matchingSynthetic.size == 1 && nativeCandidates.isEmpty() ->
                MapDecision.MatchExisting(matchingSynthetic.single().id, ScipMemberKind.CONSTRUCTOR)
            nativeCandidates.isNotEmpty() ->
                MapDecision.Skip(ScipSkipReason.AMBIGUOUS_MULTIPLE_CANDIDATES)
            else -> MapDecision.Stub(
                owner = owner,
                member = ScipMemberStubSpec.Ctor(
                    targetId = ScipStubIds.methodStubId(
                        langFamily = langFamily,
                        packageIdentity = parsed.packageIdentity,
                        ownerPathRaw = parsed.ownerPathRaw(),
                        methodName = CONSTRUCTOR_NAME,
                        disambiguatorRaw = terminal.disambiguator,
                    ),
                    argCount = ref.argCount,
                ),
            )
        }
    }

    /**
     * Shared CALL / METHOD_REFERENCE resolution: the member is looked up by the owner type
     * rebuilt from the symbol, the member name and the colocated ref's arity.
     */
    private fun decideCallableMember(
        rawSymbol: String,
        parsed: ParsedScipSymbol,
        name: String,
        disambiguator: String?,
        ref: ScipColocatedRefInfo,
        langFamily: ExternalLangFamily,
        lookup: ScipExternalLookup,
    ): MapDecision {
        // Owner and arity together narrow the candidates; the disambiguator is used only when a
        // stub id is built, not in the lookup.
        val owner = resolveOwnerType(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerDescriptors = parsed.ownerDescriptors,
            ownerPathRaw = parsed.ownerPathRaw(),
            lookup = lookup,
        )
        val candidates = lookup.methodCandidatesByOwnerNameArity(
            ownerTypeId = owner.ownerTypeId,
            name = name,
            argCount = ref.argCount,
        )
        val matchingSynthetic = candidates.filter { it.syntheticScipSymbol == rawSymbol }
        // Only candidates with no syntheticScipSymbol are native.
        val allNativeCandidates = candidates.filter { it.syntheticScipSymbol == null }
        // native npm source accessors do not count as a native match.
        val nativeCandidates = allNativeCandidates
            .filterNot { it.isNativeNpmSourceAccessor }
        // Example: a single native npm source accessor and no matching synthetic leave
        // nativeCandidates empty but allNativeCandidates non-empty, so the result is a skip, not a
        // stub. If a matching synthetic also exists, that synthetic binds first.
        return when {
            nativeCandidates.size == 1 -> MapDecision.MatchExisting(
                targetId = nativeCandidates.single().id,
                kind = ScipMemberKind.METHOD,
            )
            matchingSynthetic.size == 1 && nativeCandidates.isEmpty() ->
                MapDecision.MatchExisting(matchingSynthetic.single().id, ScipMemberKind.METHOD)
            allNativeCandidates.isNotEmpty() ->
                MapDecision.Skip(ScipSkipReason.AMBIGUOUS_MULTIPLE_CANDIDATES)
            // Reached only when there are no native candidates at all and no single matching
            // synthetic, so a method stub is built under the resolved owner.
            nativeCandidates.isEmpty() -> {
                val methodId = ScipStubIds.methodStubId(
                    langFamily = langFamily,
                    packageIdentity = parsed.packageIdentity,
                    ownerPathRaw = parsed.ownerPathRaw(),
                    methodName = name,
                    disambiguatorRaw = disambiguator,
                )
                MapDecision.Stub(
                    owner = owner,
                    member = ScipMemberStubSpec.Method(
                        targetId = methodId,
                        name = name,
                        argCount = ref.argCount,
                    ),
                )
            }
            else -> MapDecision.Skip(ScipSkipReason.AMBIGUOUS_MULTIPLE_CANDIDATES)
        }
    }

    /**
     * `Term` terminal: a colocated `get_X` / `set_X` accessor ref goes to the property path;
     * other CALL refs are resolved as callable members, everything else is an unsupported
     * field access.
     */
    private fun decideTerm(
        rawSymbol: String,
        parsed: ParsedScipSymbol,
        terminal: ScipDescriptor.Term,
        ref: ScipColocatedRefInfo,
        langFamily: ExternalLangFamily,
        lookup: ScipExternalLookup,
    ): MapDecision {
        // Both the accessor direction and the callee name must agree. Example: term "length" with
        // a GETTER ref whose calleeName is "get_length" is a getter; a GETTER ref whose calleeName
        // is "length" is not.
        val isGetter = ref.propertyAccessorDirection == PropertyAccessorDirection.GETTER &&
            ref.calleeName == "get_${terminal.name}"
        val isSetter = ref.propertyAccessorDirection == PropertyAccessorDirection.SETTER &&
            ref.calleeName == "set_${terminal.name}"
        // A Term that is not accessed through a matching accessor is resolved as a callable member
        // only for CALL refs, with no disambiguator, since Term descriptors carry none; every
        // other ref kind is skipped.
        if (!isGetter && !isSetter) {
            return when {
                ref.kind == RefKind.CALL ->
                    decideCallableMember(
                        rawSymbol = rawSymbol,
                        parsed = parsed,
                        name = terminal.name,
                        disambiguator = null,
                        ref = ref,
                        langFamily = langFamily,
                        lookup = lookup,
                    )
                else -> MapDecision.Skip(ScipSkipReason.UNSUPPORTED_FIELD_ACCESS)
            }
        }
        // At this point isGetter is false only when isSetter is true.
        return decidePropertyAccessor(parsed, terminal, langFamily, lookup, isGetter)
    }

    /**
     * A single property candidate binds to its accessor for the requested direction
     * ([ScipSkipReason.PROPERTY_ACCESSOR_MISSING_DIRECTION] when absent); several candidates
     * are ambiguous; none builds one property stub with both accessor stub ids.
     */
    private fun decidePropertyAccessor(
        parsed: ParsedScipSymbol,
        terminal: ScipDescriptor.Term,
        langFamily: ExternalLangFamily,
        lookup: ScipExternalLookup,
        isGetter: Boolean,
    ): MapDecision {
        val owner = resolveOwnerType(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerDescriptors = parsed.ownerDescriptors,
            ownerPathRaw = parsed.ownerPathRaw(),
            lookup = lookup,
        )
        // Properties are matched by owner and name only; arity plays no part here.
        val propertyCandidates = lookup.propertyCandidatesByOwnerName(
            ownerTypeId = owner.ownerTypeId,
            name = terminal.name,
        )
        if (propertyCandidates.size == 1) {
            // If the lookup returns no accessor record, or the record lacks the requested
            // direction, accessorId is null and the decision is a skip.
            val accessors = lookup.propertyAccessors(propertyCandidates.single().id)
            val accessorId = if (isGetter) accessors?.getterMethodId else accessors?.setterMethodId
            return if (accessorId != null) {
                MapDecision.MatchExisting(accessorId, ScipMemberKind.PROPERTY)
            } else {
                MapDecision.Skip(ScipSkipReason.PROPERTY_ACCESSOR_MISSING_DIRECTION)
            }
        }
        if (propertyCandidates.size > 1) {
            return MapDecision.Skip(ScipSkipReason.AMBIGUOUS_MULTIPLE_CANDIDATES)
        }
        // In the stub case both getter and setter ids are always generated, whichever direction
        // was requested. requestedIsGetter records which one this ref uses.
        val ownerPath = parsed.ownerPathRaw()
        val propertyId = ScipStubIds.propertyStubId(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerPathRaw = ownerPath,
            propName = terminal.name,
        )
        val getterId = ScipStubIds.propertyAccessorStubId(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerPathRaw = ownerPath,
            propertyName = terminal.name,
            isGetter = true,
        )
        val setterId = ScipStubIds.propertyAccessorStubId(
            langFamily = langFamily,
            packageIdentity = parsed.packageIdentity,
            ownerPathRaw = ownerPath,
            propertyName = terminal.name,
            isGetter = false,
        )
        return MapDecision.Stub(
            owner = owner,
            member = ScipMemberStubSpec.Property(
                propertyId = propertyId,
                propertyName = terminal.name,
                getterMethodId = getterId,
                setterMethodId = setterId,
                requestedIsGetter = isGetter,
            ),
        )
    }

    /**
     * Owner type resolution: an existing type by native FQN, then by npm declaration FQN,
     * otherwise a type stub.
     */
    private fun resolveOwnerType(
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        ownerDescriptors: List<ScipDescriptor>,
        ownerPathRaw: String,
        lookup: ScipExternalLookup,
    ): ScipOwnerResolution {
        // The native FQN lookup also receives the npm declaration path, so an npm owner can be
        // found by its plain descriptor FQN before the npm-style FQN is tried.
        val fqn = nativeOwnerFqn(langFamily, ownerDescriptors)
        // Generic arity comes only from a trailing Type descriptor; an owner ending in a
        // namespace, or an empty owner list, uses 0.
        val genericArity = (ownerDescriptors.lastOrNull() as? ScipDescriptor.Type)?.genericArity ?: 0
        val npmNativeOwner = npmNativeOwnerFqn(ownerDescriptors, packageIdentity, langFamily)
        lookup.existingTypeId(
            fqn = fqn,
            genericArity = genericArity,
            langFamily = langFamily,
            packageIdentity = packageIdentity,
            npmDeclarationPath = npmNativeOwner?.declarationPath,
        )?.let { return ScipOwnerResolution.Existing(it) }

        // Second attempt, NPM only: the same lookup with the npm-style FQN, for example
        // "npm:pkg:Foo".
        if (npmNativeOwner != null) {
            lookup.existingTypeId(
                fqn = npmNativeOwner.fqn,
                genericArity = genericArity,
                langFamily = langFamily,
                packageIdentity = packageIdentity,
                npmDeclarationPath = npmNativeOwner.declarationPath,
            )?.let { return ScipOwnerResolution.Existing(it) }
        }

        // An empty owner descriptor list gives an empty simple name.
        val simpleName = ownerDescriptors.lastOrNull()?.name ?: ""
        return ScipOwnerResolution.StubType(
            spec = ScipTypeStubSpec(
                id = ScipStubIds.typeStubId(langFamily, packageIdentity, ownerPathRaw),
                langFamily = langFamily,
                fqn = if (langFamily == ExternalLangFamily.NPM) {
                    "npm:${packageIdentity.packageName}@${packageIdentity.packageVersion}:$fqn"
                } else {
                    fqn
                },
                simpleName = simpleName,
                genericArity = genericArity,
                packageIdentity = packageIdentity,
                moduleOrAssembly = packageIdentity.moduleOrAssembly,
            ),
        )
    }

    /**
     * For JVM, the leading namespaces form the package and everything after them forms the dotted
     * type path. Example: [Namespace java, Namespace util, Type Map, Type Entry] gives
     * "java:java.util:Map.Entry". With no namespaces the result is "java::Map". Every other family
     * simply dot-joins all descriptor names.
     */
    private fun nativeOwnerFqn(
        langFamily: ExternalLangFamily,
        ownerDescriptors: List<ScipDescriptor>,
    ): String = when (langFamily) {
        ExternalLangFamily.JVM -> {
            val namespaces = ownerDescriptors.takeWhile { it is ScipDescriptor.Namespace }
            val packageName = namespaces.joinToString(".") { it.name }
            val typePath = ownerDescriptors.dropWhile { it is ScipDescriptor.Namespace }
                .joinToString(".") { it.name }
            "java:$packageName:$typePath"
        }
        else -> ownerDescriptors.joinToString(".") { it.name }
    }

    private fun npmNativeOwnerFqn(
        ownerDescriptors: List<ScipDescriptor>,
        packageIdentity: ScipPackageIdentity,
        langFamily: ExternalLangFamily,
    ): NpmNativeOwner? {
        // Applies only to the NPM family when the package manager string is exactly "npm";
        // otherwise null is returned and resolveOwnerType makes a single lookup.
        if (langFamily != ExternalLangFamily.NPM || packageIdentity.manager != "npm") return null
        // The last namespace whose name looks like a declaration file marks where the module path
        // ends; without one there is no npm owner.
        val fileDescriptorIndex = ownerDescriptors.indexOfLast {
            it is ScipDescriptor.Namespace && it.name.isNpmDeclarationFile()
        }
        if (fileDescriptorIndex < 0) return null

        // Only namespace descriptors up to the file are joined. Example: [Namespace "lib",
        // Namespace "index.d.ts", Type "Foo"] gives "lib/index.d.ts".
        val declarationPath = ownerDescriptors.take(fileDescriptorIndex + 1)
            .filterIsInstance<ScipDescriptor.Namespace>()
            .joinToString("/") { it.name }
            .takeIf { it.isNotEmpty() }
            ?: return null
        val namespaceSuffix = ownerDescriptors.drop(fileDescriptorIndex + 1)
        val packageName = packageIdentity.packageName
            .let {
                // Type-package names are rewritten to the package they describe:
                // "@types/babel__core" becomes "babel/core".
                if (it.startsWith("@types/")) {
                    it.removePrefix("@types/").replace("__", "/")
                } else {
                    it
                }
            }
        // Example: with package "pkg", an empty suffix gives "npm:module-root:pkg", [Namespace
        // "NS"] gives "npm:module-root:pkg:NS", and [Type "Foo"] gives "npm:pkg:Foo". Suffix names
        // are joined with ":".
        val memberPath = namespaceSuffix.joinToString(":") { it.name }
        val isNamespaceOwner = namespaceSuffix.lastOrNull() is ScipDescriptor.Namespace
        val fqn = when {
            memberPath.isEmpty() -> "npm:module-root:$packageName"
            isNamespaceOwner -> "npm:module-root:$packageName:$memberPath"
            else -> "npm:$packageName:$memberPath"
        }
        return NpmNativeOwner(fqn = fqn, declarationPath = declarationPath)
    }

    /**
     * Used in every constructor lookup and stub id, even when the symbol spelled the constructor
     * ".ctor".
     */
    private const val CONSTRUCTOR_NAME = "<init>"

    /**
     * Accepts both constructor spellings so that JVM and .NET symbols reach the same constructor
     * path.
     */
    private fun String.isConstructorName(): Boolean = this == "<init>" || this == ".ctor"

    /**
     * The ".ts" check also covers ".d.ts" files and plain TypeScript sources.
     */
    private fun String.isNpmDeclarationFile(): Boolean =
        endsWith(".ts") || endsWith(".d.mts") || endsWith(".d.cts")
}
