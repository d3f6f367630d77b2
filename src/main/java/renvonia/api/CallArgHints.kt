/*
 * Groups the argument hints for one call by position and by parameter name.
 */
package renvonia.api

data class CallArgHints(
    val positional: List<ArgTypeHint>,
    val named: Map<String, ArgTypeHint> = emptyMap()
)
