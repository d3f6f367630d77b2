package renvonia.api

/**
 * Lists seven type categories, CLASS through RECORD, followed by UNKNOWN.
 */
enum class TypeKind {
    CLASS,
    INTERFACE,
    ENUM,
    OBJECT,
    STRUCT,
    RECORD,
    UNKNOWN,
}
