package renvonia.extract.common

/**
 * Says how a name came to be bound in its scope.
 */
enum class BindingKind {
    PARAMETER,
    LOCAL,
    LOCAL_FUNCTION,
    LOCAL_IMPORT,
    /** Declared type from AST. */
    TYPED_LOCAL,
}
