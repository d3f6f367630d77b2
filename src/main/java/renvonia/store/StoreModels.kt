/*
 * Converts API declarations and references into the store's record types and back. A MethodDecl is
 * split into a MethodCore with identity and ownership fields and a MethodSigRecord with the same
 * id, so the two are joined on methodId. Refs are stored without their resolution and come back
 * unresolved, so resolution must run again after loading.
 */
package renvonia.store

import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.Resolution
import renvonia.api.TypeSymbol

/**
 * This keeps the identity, owner and location fields. The signature fields go to toMethodSigRecord
 * instead.
 */
fun MethodDecl.toMethodCore(): MethodCore = MethodCore(
    id = id,
    lang = lang,
    fqn = fqn,
    name = name,
    ownerTypeId = ownerTypeId,
    ownerTypeFqn = ownerTypeFqn,
    module = module,
    fileId = fileId,
    propertyAccessorDirection = propertyAccessorDirection,
)

/**
 * methodId is the declaration's id, which links this record to its MethodCore.
 */
fun MethodDecl.toMethodSigRecord(): MethodSigRecord = MethodSigRecord(
    methodId = id,
    sig = sig,
    typeSig = typeSig,
)

fun TypeSymbol.toTypeCore(): TypeCore = TypeCore(
    id = id,
    fqn = fqn,
    simpleName = simpleName,
    module = module,
    kind = kind,
)

/**
 * Drops the resolution so only the source-level facts of the reference are stored.
 */
fun Ref.toRawRef(): RawRef = RawRef(
    id = id,
    lang = lang,
    kind = kind,
    callerMethodId = callerMethodId,
    fileId = fileId,
    exprRange = exprRange,
    calleeName = calleeName,
    calleeNameRange = calleeNameRange,
    qualifierText = qualifierText,
    argCount = argCount,
    namedArgNames = namedArgNames,
    hint = hint,
    callArgHints = callArgHints,
    propertyAccessorDirection = propertyAccessorDirection,
)

/**
 * Rebuilds a Ref in the unresolved state with no target and no candidates.
 */
fun RawRef.toUnresolvedRef(): Ref = Ref(
    id = id,
    lang = lang,
    kind = kind,
    callerMethodId = callerMethodId,
    fileId = fileId,
    exprRange = exprRange,
    calleeName = calleeName,
    calleeNameRange = calleeNameRange,
    qualifierText = qualifierText,
    argCount = argCount,
    namedArgNames = namedArgNames,
    resolution = Resolution(MatchKind.UNRESOLVED, null, longArrayOf()),
    hint = hint,
    callArgHints = callArgHints,
    propertyAccessorDirection = propertyAccessorDirection,
)
