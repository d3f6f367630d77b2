package renvonia.extract.common

/** Method matched within a class body, with the offsets of its parts. */
internal data class MethodMatch(
    val name: String,
    /** Raw text of the parameter list. */
    val paramsRaw: String,
    val startOffset: Int,
    val endOffset: Int,
    val nameStartOffset: Int,
    val nameEndOffset: Int,
    val openBraceOffset: Int,
    val closeBraceOffset: Int,
)
