package renvonia.store

import renvonia.api.TypeHint

/** Stored field type hint. */
data class ExternalFieldTypeSig(val fieldId: Long, val type: TypeHint?)
