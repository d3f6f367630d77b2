/*
 * Holds a source position as a file id plus line and column numbers.
 */
package renvonia.api

data class Loc(
    val fileId: Long,
    val line0: Int,
    val col0: Int,
)
