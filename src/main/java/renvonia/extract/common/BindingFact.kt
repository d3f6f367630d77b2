/*
 * Records one named binding declared in a scope, with its kind, location and optional type.
 */
package renvonia.extract.common

import renvonia.api.Loc
import renvonia.api.TypedBinding

data class BindingFact(
    val scopeId: Long,
    val name: String,
    val kind: BindingKind,
    val declaredAt: Loc,
    val binding: TypedBinding? = null,
)
