/*
 * Pairs a line span, startLine0 through endLine0, with the id of a method.
 */
package renvonia.store

data class MethodRangeEntry(
    val startLine0: Int,
    val endLine0: Int,
    val methodId: Long,
)
