/*
 * Seven named skip categories, carrying no data beyond each constant's name.
 */
package renvonia.index.scip

/** Categorical skip reasons. */
enum class ScipSkipReason {
    UNPARSEABLE_SYMBOL,
    UNSUPPORTED_LANG_FAMILY,
    NO_COLOCATED_REF,
    UNSUPPORTED_TERMINAL_DESCRIPTOR,
    UNSUPPORTED_FIELD_ACCESS,
    AMBIGUOUS_MULTIPLE_CANDIDATES,
    PROPERTY_ACCESSOR_MISSING_DIRECTION,
}
