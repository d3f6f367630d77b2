package renvonia.store

import renvonia.api.MethodTypeSig

/**
 * Stored method signature payload.
 *
 * [paramNames] is empty by default; [memberGenericArity] and [declarationOrder] are null by
 * default.
 */
data class ExternalMethodTypeSig(
  val methodId: Long,
  val typeSig: MethodTypeSig?,
  val paramNames: List<String?> = emptyList(),
  val memberGenericArity: Int? = null,
  val declarationOrder: Int? = null,
)
