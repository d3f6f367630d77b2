/*
 * Holds one property's id, owning type id, name, static flag and visibility.
 */
package renvonia.store

data class ExternalPropertyCore(
  val id: Long,
  val ownerTypeId: Long,
  val name: String,
  val isStatic: Boolean,
  val visibility: ExternalSymbolVisibility,
)
