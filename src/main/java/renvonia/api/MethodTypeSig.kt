package renvonia.api

/**
 * A method signature carrying arity, varargs and type information, used to
 * pick one overload when several methods share the same simple name.
 */
public data class MethodTypeSig(
    val requiredParams: Int,
    val totalParams: Int,
    val isVarargs: Boolean,
    /** Element type of a varargs param. Null when not varargs or the
     *  element hint couldn't be derived. */
    val varargElementType: TypeHint?,
    /** Per-position param hints, index-aligned with declaration order. */
    val paramTypes: List<TypeHint?>,
    /** Method's return type, null when none is known. */
    val returnType: TypeHint?,
    val isGeneric: Boolean,
)
