package renvonia.api

/**
 * One call or reference site. Refs with equal file, kind, expression range, callee name and
 * non-negative argCount share one callSiteKey, regardless of id or resolution. A negative argCount
 * becomes null in the key, so all such refs at one site match each other whatever their exact
 * value.
 */
public data class Ref(
    val id: Long,
    val lang: Lang,
    val kind: RefKind,
    val callerMethodId: Long?,
    val fileId: Long,
    val exprRange: Range,
    val calleeName: String,
    val calleeNameRange: Range,
    val qualifierText: String?,
    val argCount: Int,
    val namedArgNames: List<String>,
    val resolution: Resolution,
    /**
     * Optional Type-IR payload for receiver-type lookup.
     */
    val hint: RefHint? = null,
    /**
     * Per-argument static-type slots used to tie-break between overloads.
     */
    val callArgHints: CallArgHints? = null,
    /**
     * `null` for refs whose enclosing function isn't a property getter/setter.
     */
    val propertyAccessorDirection: PropertyAccessorDirection? = null,
    /**
     * The specific method this ref was assigned to by a disambiguator, or null
     * when none applied.
     */
    val inferredMethodId: Long? = null,
    /**
     * True iff the resolver pinned this ref to a specific overload via
     * arg-type matching.
     */
    val inferredByArgTypes: Boolean = false,
) {
    /** Identity of this call site. */
    public fun callSiteKey(): CallSiteKey = CallSiteKey(
        fileId, kind,
        exprRange.start.line0, exprRange.start.col0,
        exprRange.end.line0, exprRange.end.col0,
        calleeName,
        argCount.takeIf { it >= 0 },  // null when argCount is negative
    )
}
