package renvonia.extract.common

/**
 * Pairs a text value with its integer start offset, both required.
 */
data class SuperHeader(
  val text: String,
  val startOffset: Int,
)
