package renvonia.resolve

import renvonia.api.ArgTypeHint
import renvonia.api.ArgTypeHintKind
import renvonia.api.CallArgHints
import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodTypeSig
import renvonia.api.PrimitiveKind
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.TypeHint
import renvonia.api.TypeHintKind
import renvonia.store.RawRef
import renvonia.store.toUnresolvedRef
import java.util.Locale

/**
 * Type-hint inference for call-site resolution: receiver narrowing, call-arg type filtering,
 * arity/positional compatibility and inferred-binding capture.
 */
internal fun CallResolver.resolveCallsiteInternal(
  rawRef: RawRef,
  session: ResolutionSession,
  persistResolvedRefs: Boolean
): ResolutionDecision {
  // A result from the compiler stage takes precedence over everything below, so heuristic
  // inference never overrides it.
  resolveCompilerStageInternal(rawRef)?.let { compilerResolved ->
    if (persistResolvedRefs) {
      store.putRef(compilerResolved)
    }
    return ResolutionDecision(resolvedRef = compilerResolved)
  }
  if (rawRef.kind == RefKind.CALLBACK) {
    // A callback ref already stored with a chosen method is reused as is, so an earlier resolution
    // is not recomputed or downgraded.
    store.getRef(rawRef.id)?.takeIf { it.resolution.chosenMethodId != null }?.let { preResolved ->
      if (persistResolvedRefs) {
        store.putRef(preResolved)
      }
      return ResolutionDecision(resolvedRef = preResolved)
    }
  }
  val baseline = resolveRefInternal(rawRef.toUnresolvedRef(), session)
  // Inference runs only for ambiguous baselines; a unique or unmatched baseline is returned
  // unchanged with a null inference.
  val inference = if (baseline.resolution.kind == MatchKind.AMBIGUOUS) {
    inferUniqueTargetInternal(
      baseline,
      session.methodsById,
      session.inferredBindingsByCaller,
      typeLookupIndex,
      typeHierarchyIndex,
      assignabilityIndex
    )
  } else {
    null
  }
  // The counter and the inferred fields change only when inference lands on exactly one method;
  // otherwise the baseline is kept untouched.
  val resolved = inference?.targetMethodId?.let { inferredTargetId ->
    inferredResolutionCounter.incrementAndGet()
    baseline.copy(
      inferredMethodId = inferredTargetId,
      inferredByArgTypes = inference.inferredByArgTypes
    )
  } ?: baseline
  if (persistResolvedRefs) {
    store.putRef(resolved)
  }
  return ResolutionDecision(resolvedRef = resolved, inferenceOutcome = inference)
}

/**
 * Combined inference logic: receiver-based narrowing → arity narrowing → typed filtering.
 */
internal fun CallResolver.inferUniqueTargetInternal(
  ref: Ref,
  methodsById: Map<Long, MethodDecl>,
  inferredBindingsByCaller: Map<Long, Map<String, TypeHint>>,
  typeLookup: TypeLookupIndex,
  typeHierarchy: TypeHierarchyIndex,
  assignability: TypeAssignabilityIndex
): InferenceOutcome {
  val candidates = ref.resolution.candidateMethodIds.asList().mapNotNull(methodsById::get)
  if (candidates.isEmpty()) {
    return InferenceOutcome(null, false, false, 0, 0)
  }
  // When a call chain's receiver type is unknown, receiver narrowing would have nothing to go on,
  // so no target is guessed.
  if (ref.hasUnknownCallChainReceiverType()) {
    return InferenceOutcome(null, false, false, 0, 0)
  }

  // Step 1: Receiver-based narrowing
  val receiverNarrowed = applyReceiverNarrowingInternal(
    candidates,
    ref,
    methodsById,
    inferredBindingsByCaller,
    typeLookup,
    typeHierarchy
  )
  // Each narrowing step falls back to its input when it removes every candidate, so a bad hint can
  // never empty the set.
  val afterReceiver = receiverNarrowed.ifEmpty { candidates }
  // Step 2: Arity narrowing
  val arityNarrowed = if (ref.argCount >= 0) {
    // A non-negative count means the arity is known; the negative case skips arity narrowing
    // below.
    collectArityCompatibleCandidatesInternal(afterReceiver, ref.argCount, isArityUnknown = false)
  } else {
    afterReceiver
  }
  val afterArity = arityNarrowed.ifEmpty { afterReceiver }
  // Step 3: Typed filtering
  val typeEligible = isTypeInferenceEligibleInternal(ref.callArgHints, afterArity)
  var finalCandidates = afterArity
  var inferredByArgTypes = false
  if (typeEligible) {
    val typed = filterByArgParamTypesInternal(afterArity, ref.callArgHints!!, ref, assignability)
    if (typed.isNotEmpty()) {
      finalCandidates = typed
    }
    // This is set only when typing is what made the difference: more than one candidate after
    // arity, exactly one after typing.
    if (finalCandidates.size == 1 && afterArity.size > 1) {
      inferredByArgTypes = true
    }
  }
  val target = finalCandidates.singleOrNull()?.id
  return InferenceOutcome(
    targetMethodId = target,
    inferredByArgTypes = inferredByArgTypes,
    typeInferenceEligible = typeEligible,
    receiverCandidateCount = afterReceiver.size,
    arityCandidateCount = afterArity.size
  )
}

// ── Receiver-based narrowing ────────────────────────────────────────────────
/**
 * Filters candidates by receiver kind using the caller's owner type hierarchy,
 * the receiver type hints and the inferred bindings of the caller.
 */
internal fun CallResolver.applyReceiverNarrowingInternal(
  candidates: List<MethodDecl>,
  ref: Ref,
  methodsById: Map<Long, MethodDecl>,
  inferredBindingsByCaller: Map<Long, Map<String, TypeHint>>,
  typeLookup: TypeLookupIndex,
  typeHierarchy: TypeHierarchyIndex
): List<MethodDecl> {
  val hint = ref.hint ?: return candidates
  val caller = ref.callerMethodId?.let(methodsById::get)
  return when (hint.receiverKind) {
    ReceiverKind.THIS, ReceiverKind.IMPLICIT_THIS -> {
      // A null caller owner is passed through as is; if that yields no ids, ownersIn returns empty
      // and the caller falls back to the full list.
      val allowed = typeHierarchy.superChainIncludingSelfIds(caller?.ownerTypeId)
      candidates.ownersIn(allowed)
    }
    ReceiverKind.SUPER, ReceiverKind.BASE -> {
      // super/base excludes the caller's own type, so only strictly inherited owners remain.
      val allowed = typeHierarchy.superChainIncludingSelfIds(caller?.ownerTypeId)
        .filterNot { caller?.ownerTypeId != null && it == caller.ownerTypeId }
      candidates.ownersIn(allowed.toSet())
    }
    ReceiverKind.TYPE_NAME -> {
      // Explicit FQN hints win. Otherwise the receiver text is cut to its simple name, e.g.
      // "a.b.Foo" or "ns::Foo" gives "Foo", and it is used only if the lookup finds a single type.
      val explicitType = hint.receiverExprTypeFqnHint
        ?: hint.receiverTypeFqnHint
        ?: hint.receiverText?.substringAfterLast('.')?.substringAfterLast(':')?.takeIf { it.isNotBlank() }
          ?.let { simple -> typeLookup.typeCandidates(simple, caller?.module ?: "", emptySet()).singleOrNull() }
      if (explicitType.isNullOrBlank()) {
        emptyList()
      } else {
        candidates.filter { it.ownerTypeFqn == explicitType }
      }
    }
    ReceiverKind.VALUE_NAME -> {
      // Only the leading identifier names the binding, e.g. "repo.items.get" looks up "repo".
      val receiverName = hint.receiverText?.substringBefore('.')?.trim().orEmpty()
      val inference = if (receiverName.isBlank()) null else ref.callerMethodId
        ?.let(inferredBindingsByCaller::get)
        ?.get(receiverName)
      val declared = hint.receiverExprTypeFqnHint
        ?: hint.receiverTypeFqnHint
        ?: inference?.fqn
      if (declared.isNullOrBlank()) {
        emptyList()
      } else {
        // Owners anywhere in the declared type's super chain are allowed, because inherited
        // methods are callable through it.
        val allowed = typeHierarchy.superChainIncludingSelfIds(declared)
        candidates.ownersIn(allowed)
      }
    }
    else -> candidates
  }
}

// ── Call-arg type inference ─────────────────────────────────────────────────
/**
 * Returns `true` if type-based inference should be attempted.
 * Requires: call-args are present, at least one non-unknown arg,
 * candidates are non-empty, all have a non-generic type signature, and
 * at least one candidate has parameter type info.
 */
internal fun isTypeInferenceEligibleInternal(
  args: CallArgHints?,
  candidates: List<MethodDecl>
): Boolean {
  if (args == null) return false
  val hasKnownArg = args.positional.any { !it.isUnknown() } ||
    args.named.values.any { !it.isUnknown() }
  if (!hasKnownArg) return false
  if (candidates.isEmpty()) return false
  // One candidate with a missing or generic signature disables typed filtering for the whole set,
  // because a null isGeneric also counts here.
  if (candidates.any { it.typeSig?.isGeneric != false }) return false
  return candidates.any { candidate ->
    val sig = candidate.typeSig
    // At least one typed parameter or vararg element type is needed, or the filter would keep
    // every candidate.
    sig?.paramTypes?.any { it != null } == true || sig?.varargElementType != null
  }
}

// ── Arg→parameter type matching ─────────────────────────────────────────────
/**
 * Narrows candidates using call-argument types and parameter types.
 * A candidate is kept only if ALL known positional/named args match.
 */
internal fun filterByArgParamTypesInternal(
  candidates: List<MethodDecl>,
  args: CallArgHints,
  ref: Ref,
  assignability: TypeAssignabilityIndex
): List<MethodDecl> {
  val argCount = ref.argCount
  return candidates.filter { candidate ->
    val sig = candidate.typeSig ?: return@filter false
    isArityCompatibleInternal(sig, argCount) &&
    allPositionalArgsCompatibleInternal(sig, args, candidate.lang, assignability) &&
    allNamedArgsCompatibleInternal(candidate, args, assignability)
  }
}

/**
 * Checks arg count is compatible with method signature shape
 * (same rules as [collectArityCompatibleCandidatesInternal]).
 */
internal fun isArityCompatibleInternal(sig: MethodTypeSig, argCount: Int): Boolean {
  // A negative count means the arity is unknown and accepts everything. For example, with 3 total
  // and 1 required parameter, counts 1 through 3 pass, 0 fails, and 4 passes only with varargs.
  if (argCount < 0) return true
  if (argCount == sig.totalParams) return true
  if ((argCount <= sig.totalParams && sig.requiredParams <= argCount) ||
    (sig.isVarargs && argCount >= sig.requiredParams)
  ) return true
  return false
}

/**
 * Checks every positional arg matches the corresponding parameter type.
 * Unknown args are always accepted (open-world).
 * When args exceed param count, remaining match against varargElementType.
 */
internal fun allPositionalArgsCompatibleInternal(
  sig: MethodTypeSig,
  args: CallArgHints,
  lang: Lang,
  assignability: TypeAssignabilityIndex
): Boolean {
  for ((idx, arg) in args.positional.withIndex()) {
    if (arg.isUnknown()) continue
    val paramType = if (idx < sig.paramTypes.size) {
      sig.paramTypes[idx]
    } else if (sig.isVarargs) {
      sig.varargElementType
    } else {
      null
    }
    if (!argMatchesParameterInternal(arg, paramType, lang, assignability)) {
      return false
    }
  }
  return true
}

/**
 * Checks every named arg matches the corresponding parameter by name.
 * A named arg without a matching parameter is checked against the first typed
 * parameter (or the vararg element type for vararg methods).
 */
internal fun allNamedArgsCompatibleInternal(
  candidate: MethodDecl,
  args: CallArgHints,
  assignability: TypeAssignabilityIndex
): Boolean {
  if (args.named.isEmpty()) return true
  val lang = candidate.lang
  val sig = candidate.typeSig ?: return true
  if (sig.paramTypes.isEmpty()) return true
  for ((argName, argHint) in args.named) {
    if (argHint.isUnknown()) continue
    val paramIdx = candidate.sig.paramNames.indexOf(argName)
    val paramType = when {
      paramIdx >= 0 && paramIdx < sig.paramTypes.size -> sig.paramTypes[paramIdx]
      // A name with no matching parameter is checked against the first typed parameter, so an
      // unresolvable name still constrains non-vararg methods.
      !sig.isVarargs -> sig.paramTypes.firstOrNull { it != null } ?: sig.varargElementType
      else -> sig.varargElementType
    }
    if (!argMatchesParameterInternal(argHint, paramType, lang, assignability)) {
      return false
    }
  }
  return true
}

/**
 * Checks a single [ArgTypeHint] value against a parameter [TypeHint].
 * Returns `true` if the arg kind is compatible with the param kind.
 * Rules:
 * - Unknown on either side → compatible
 * - PRIMITIVE → param kind must match the primitive kind family
 * - NOMINAL → param FQN must equal arg FQN or be assignable from it
 * - NULL_LITERAL vs primitive param → incompatible
 */
internal fun argMatchesParameterInternal(
  arg: ArgTypeHint,
  param: TypeHint?,
  lang: Lang,
  assignability: TypeAssignabilityIndex
): Boolean {
  if (arg.isUnknown()) return true
  // A parameter without a type hint accepts any argument.
  if (param == null) return true

  // Object parameter (ANY) accepts everything
  if (param.kind == TypeHintKind.ANY) return true

  return when (arg.kind) {
    ArgTypeHintKind.UNKNOWN -> true
    // A null literal fits any parameter that is not a primitive, whether nominal or untyped.
    ArgTypeHintKind.NULL_LITERAL -> param.primitive == null
    // A primitive argument with no primitive kind is treated as unknown.
    ArgTypeHintKind.PRIMITIVE -> primitiveMatchesInternal(arg.primitive ?: return true, param, lang)
    ArgTypeHintKind.NOMINAL -> {
      val wrappedPrimitive = arg.type?.primitive
      if (wrappedPrimitive != null) {
        // Nominal wrapping a primitive — treat same as primitive match
        primitiveMatchesInternal(wrappedPrimitive, param, lang)
      } else {
        val argFqn = arg.type?.fqn
        val paramFqn = param.fqn
        // Incompatible only when both are known, differ, and the arg is not assignable
        argFqn.isNullOrBlank() || paramFqn.isNullOrBlank() || argFqn == paramFqn ||
          assignability.isAssignable(argFqn, paramFqn)
      }
    }
  }
}

/**
 * Checks whether a primitive [PrimitiveKind] is compatible with a [TypeHint] parameter.
 */
internal fun primitiveMatchesInternal(
  primitive: PrimitiveKind,
  param: TypeHint,
  lang: Lang
): Boolean {
  // Integer and floating numbers match each other in either direction. VOID never matches.
  if (param.primitive != null) return when (primitive) {
    PrimitiveKind.STRING -> param.primitive == PrimitiveKind.STRING
    PrimitiveKind.BOOLEAN -> param.primitive == PrimitiveKind.BOOLEAN
    PrimitiveKind.NUMBER_INT, PrimitiveKind.NUMBER_FLOAT ->
      param.primitive == PrimitiveKind.NUMBER_INT || param.primitive == PrimitiveKind.NUMBER_FLOAT
    PrimitiveKind.CHAR -> param.primitive == PrimitiveKind.CHAR
    PrimitiveKind.VOID -> false
  }
  // Param is a NOMINAL type wrapping a primitive-like name (java.lang.Integer, etc.).
  // Compare using the simple type name embedded in the FQN.
  val typeName = param.fqn?.substringAfterLast(':')?.substringAfterLast('.')?.lowercase(Locale.US).orEmpty()
  return when (primitive) {
    PrimitiveKind.STRING -> typeName == "string"
    PrimitiveKind.BOOLEAN -> typeName == "boolean" || typeName == "bool"
    PrimitiveKind.NUMBER_INT, PrimitiveKind.NUMBER_FLOAT -> {
      // Accepted numeric simple type names depend on the language
      when (lang) {
        // Only Java's list includes "integer" and "number", so a boxed Integer parameter matches
        // there but not for Kotlin.
        Lang.JAVA ->
          typeName in setOf("byte", "short", "int", "long", "float", "double", "integer", "number")
        Lang.KOTLIN ->
          typeName in setOf("byte", "short", "int", "long", "float", "double", "number")
        Lang.CSHARP ->
          typeName in setOf("byte", "sbyte", "short", "ushort", "int", "uint", "long", "ulong", "float", "double", "decimal")
        // Scripts have a single numeric type, so only "number" matches.
        Lang.TYPESCRIPT, Lang.JAVASCRIPT -> typeName == "number"
      }
    }
    PrimitiveKind.CHAR -> typeName == "char" || typeName == "character"
    PrimitiveKind.VOID -> false
  }
}

// ── Inferred binding capture ────────────────────────────────────────────────
internal fun maybeCaptureInferredBindingInternal(
  ref: Ref,
  methodsById: Map<Long, MethodDecl>,
  inferredBindingsByCaller: MutableMap<Long, MutableMap<String, TypeHint>>
) {
  val callerId = ref.callerMethodId ?: return
  val targetName = ref.hint?.assignmentTargetName?.trim().orEmpty()
  if (targetName.isBlank()) {
    return
  }
  val inferredMethodId = ref.inferredMethodId ?: return
  val targetMethod = methodsById[inferredMethodId] ?: return
  // A constructor call binds the name to the constructed owner type. Other calls use the return
  // type, and only from non-generic signatures.
  val inferredType = when (ref.kind) {
    RefKind.CTOR_CALL -> TypeHint(targetMethod.ownerTypeFqn)
    else -> targetMethod.typeSig?.takeIf { !it.isGeneric }?.returnType
  } ?: return
  // A later assignment to the same name in the same caller overwrites the binding, and VALUE_NAME
  // narrowing reads it from there.
  inferredBindingsByCaller.getOrPut(callerId) { mutableMapOf() }[targetName] = inferredType
}

/**
 * Filters candidates by arity compatibility: an exact parameter count, a count that
 * fits with default parameters, or varargs.
 *
 * Returns [candidates] unchanged when the arity is unknown.
 */
internal fun collectArityCompatibleCandidatesInternal(
  candidates: List<MethodDecl>,
  argCount: Int,
  isArityUnknown: Boolean
): List<MethodDecl> {
  // This function also applies the default-parameter and varargs rules, but checks the
  // declaration's own signature rather than the type signature.
  if (isArityUnknown) return candidates
  return candidates.filter { candidate ->
    val sig = candidate.sig
    // Exact match
    if (argCount == sig.totalParams) return@filter true
    // Compatible: args fit with defaults or varargs
    val canFitWithDefaults = argCount <= sig.totalParams && sig.requiredParams <= argCount
    val canFitWithVarargs = sig.hasVarargs && argCount >= sig.requiredParams
    canFitWithDefaults || canFitWithVarargs
  }
}

private fun List<MethodDecl>.ownersIn(typeIds: Set<Long>): List<MethodDecl> {
  // An empty id set yields no candidates rather than all of them; callers apply their own
  // fallback.
  if (typeIds.isEmpty()) return emptyList()
  return filter { method -> method.ownerTypeId != null && method.ownerTypeId in typeIds }
}
