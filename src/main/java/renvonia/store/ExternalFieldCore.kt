package renvonia.store

/** Stored core row for `external_field`. */
data class ExternalFieldCore(
  val id: Long,
  val ownerTypeId: Long,
  val name: String,
  val isStatic: Boolean,
  val visibility: ExternalSymbolVisibility,
)
