package renvonia.extract.common

import renvonia.api.Range
import renvonia.api.TypedBinding

/**
 * Per-method context: parameter and local names, local function and import names, and the type
 * bindings known for parameters and locals.
 */
data class MethodContext(
    val methodId: Long,
    val declRange: Range,
    val scopeId: Long,
    val parameterNames: Set<String>,
    val parameterBindings: Map<String, TypedBinding>,
    val localNames: MutableSet<String>,
    val localFunctionNames: MutableSet<String>,
    val localImportNames: MutableSet<String> = mutableSetOf(),
    val localBindings: MutableMap<String, TypedBinding>,
)
