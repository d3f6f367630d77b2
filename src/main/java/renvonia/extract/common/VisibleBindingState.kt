/*
 * Three Boolean flags and a nullable TypedBinding, held immutably and compared field by field.
 */
package renvonia.extract.common

import renvonia.api.TypedBinding

internal data class VisibleBindingState(
    val present: Boolean,
    val function: Boolean,
    val imported: Boolean,
    val binding: TypedBinding?,
)
