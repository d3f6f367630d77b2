/*
 * Pairs a property id with its type hint, which may be null.
 */
package renvonia.store

import renvonia.api.TypeHint

data class ExternalPropertyTypeSig(
  val propertyId: Long,
  val type: TypeHint?,
)
