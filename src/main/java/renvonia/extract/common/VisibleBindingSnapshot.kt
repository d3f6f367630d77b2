/*
 * Immutable grouping of three name sets and a name-keyed TypedBinding map; equality compares all
 * four fields.
 */
package renvonia.extract.common

import renvonia.api.TypedBinding

data class VisibleBindingSnapshot(
    val localNames: Set<String>,
    val localFunctionNames: Set<String>,
    val localImportNames: Set<String>,
    val localBindings: Map<String, TypedBinding>,
)
