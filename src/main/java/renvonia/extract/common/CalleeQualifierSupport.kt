/*
 * Extracts the receiver qualifier from a callee expression by stripping a trailing ".name" or
 * "::name"; e.g. "a.b.foo" with "foo" gives "a.b", and any other shape gives null.
 */
package renvonia.extract.common

internal fun qualifierFromCalleeText(
    calleeExprText: String,
    calleeName: String,
): String? {
    if (calleeExprText == calleeName) return null

    val dotted = calleeExprText.removeSuffix(".$calleeName")
    if (dotted != calleeExprText && dotted.isNotBlank()) return dotted

    val scoped = calleeExprText.removeSuffix("::$calleeName")
    if (scoped != calleeExprText && scoped.isNotBlank()) return scoped

    return null
}
