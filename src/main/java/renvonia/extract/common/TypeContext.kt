/*
 * Immutable six-field type record whose generated equals and hashCode compare every field.
 */
package renvonia.extract.common

import renvonia.api.Range

data class TypeContext(
    val typeId: Long,
    val typeFqn: String,
    val simpleName: String,
    val nameRange: Range,
    val nodeType: String,
    val scopeId: Long,
)
