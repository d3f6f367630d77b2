package renvonia.store

import renvonia.api.CallArgHints
import renvonia.api.Lang
import renvonia.api.PropertyAccessorDirection
import renvonia.api.Range
import renvonia.api.RefHint
import renvonia.api.RefKind

/**
 * One unresolved reference as read from the store. Only the name, qualifier text and argument
 * shape are kept, so matching to a target method is left to the resolver. A null callerMethodId
 * means the reference sits outside any method.
 */
data class RawRef(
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
    /**
     * Structural receiver/callee hint for this reference; null when none is available.
     */
    val hint: RefHint? = null,
    /**
     * Per-argument hints for this reference; null when none are available.
     */
    val callArgHints: CallArgHints? = null,
    val propertyAccessorDirection: PropertyAccessorDirection? = null,
)
