package renvonia.store

import renvonia.api.PropertyAccessorDirection

/** Stored core row for `external_method`. */
data class ExternalMethodCore(
  val id: Long,
  val ownerTypeId: Long,
  val name: String,
  val isStatic: Boolean,
  val visibility: ExternalSymbolVisibility,
  val requiredParams: Int,
  val totalParams: Int,
  val hasVarargs: Boolean,
  val isConstructor: Boolean,
  /** Property accessor direction; null for ordinary methods. */
  val propertyAccessorDirection: PropertyAccessorDirection? = null,
  /** Stored external callable shape; defaults to a plain method. */
  val callableKind: ExternalCallableKind = ExternalCallableKind.METHOD,
)
