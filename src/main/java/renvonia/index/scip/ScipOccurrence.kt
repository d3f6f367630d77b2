package renvonia.index.scip

/**
 * Range may be null; roles are a bit set tested per bit.
 */
data class ScipOccurrence(
    val range: ScipRange?,
    val symbol: String,
    val symbolRoles: Int,
) {
    // Bit 0 of the symbol roles marks a definition.
    fun isDefinition(): Boolean = (symbolRoles and SCIP_SYMBOL_ROLE_DEFINITION) != 0
}
