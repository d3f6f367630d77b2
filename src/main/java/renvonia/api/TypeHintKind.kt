package renvonia.api

/**
 * TypeHint derives every value here by default except ANY, which it gets only when kind is passed
 * explicitly.
 */
enum class TypeHintKind {
    UNKNOWN,
    NAMED,
    PRIMITIVE,
    TYPE_PARAMETER,
    ANY,
}
