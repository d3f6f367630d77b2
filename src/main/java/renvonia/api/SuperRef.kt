/*
 * Pairs a reference's rawText with its simpleName and the Range that name occupies.
 */
package renvonia.api

data class SuperRef(
    val rawText: String,
    val simpleName: String,
    val nameRange: Range,
)
