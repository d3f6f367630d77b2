/*
 * Holds a method id, optional synthetic symbol and a flag defaulting false.
 */
package renvonia.index.scip

data class ScipMethodCandidate(
    val id: Long,
    val syntheticScipSymbol: String?,
    val isNativeNpmSourceAccessor: Boolean = false,
)
