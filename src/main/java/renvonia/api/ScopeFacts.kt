/*
 * Data holder pairing two String-keyed TypedBinding maps, keeping field bindings separate.
 */
package renvonia.api

data class ScopeFacts(
    val bindings: Map<String, TypedBinding>,
    val fieldBindings: Map<String, TypedBinding>,
)
