/*
 * Holds three Int counts, for resolved, ambiguous and unresolved inheritance outcomes, as one
 * public immutable value.
 */
package renvonia.resolve

data class InheritanceStats(val resolved: Int, val ambiguous: Int, val unresolved: Int)
