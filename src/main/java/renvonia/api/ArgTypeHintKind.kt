/*
 * Names the four cases an ArgTypeHint can take, from unknown to nominal.
 */
package renvonia.api

enum class ArgTypeHintKind {
    UNKNOWN,
    NULL_LITERAL,
    PRIMITIVE,
    NOMINAL
}
