/*
 * Names eleven kinds of method match, eight prefixed FULL_ and three others.
 */
package renvonia.api

enum class MatchKind {
    FULL_EXACT_ARITY,
    FULL_OPTIONAL_ARITY,
    FULL_VARARGS,
    FULL_NAMED_ARGS,
    FULL_QUALIFIER_HINT,
    FULL_MODULE_NAMESPACE_HINT,
    AMBIGUOUS,
    UNRESOLVED,
    UNSUPPORTED_KIND,
    /**
     * Declared after UNSUPPORTED_KIND, so ordinal order does not keep the FULL_ kinds together.
     */
    FULL_INFERRED,
    FULL_COMPILER,
}
