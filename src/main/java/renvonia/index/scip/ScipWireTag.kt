/*
 * Pairs a protobuf field number with its wire type from one tag.
 */
package renvonia.index.scip

data class ScipWireTag(
    val fieldNumber: Int,
    val wireType: Int,
)
