/*
 * Describes one matched type by name, kind, partial flag and raw supertype text, with offsets for
 * the declaration, name and braces.
 */
package renvonia.extract.common

internal data class TypeMatch(
    val name: String,
    val kind: String,
    val isPartial: Boolean,
    val startOffset: Int,
    val endOffset: Int,
    val nameStartOffset: Int,
    val nameEndOffset: Int,
    val openBraceOffset: Int,
    val closeBraceOffset: Int,
    /** Raw text containing the supertype list. */
    val supersRaw: String,
)
