/*
 * Closed set of four visibility levels that an external symbol can carry.
 */
package renvonia.store

enum class ExternalSymbolVisibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE,
}
