package renvonia.store

import renvonia.api.TypeKind

/**
 * Minimal type record: id, fully-qualified name, simple name, module and kind.
 */
data class TypeCore(val id: Long, val fqn: String, val simpleName: String, val module: String, val kind: TypeKind)
